// Stand-in for the crash-report server that ACRA would send to (a form or backend of the maker): each
// report stays on this machine, written as "FIELD=value" lines to files/crash-reports/ of the app.
package stubserver;

import android.content.Context;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class CrashReportSender implements ReportSender {
    private final File dir;

    public CrashReportSender(Context context) {
        dir = new File(context.getFilesDir(), "crash-reports");
    }

    @Override
    public void send(CrashReportData report) throws ReportSenderException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<ReportField, String> field : report.entrySet())
            text.append(field.getKey()).append('=').append(field.getValue()).append('\n');
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, report.getProperty(ReportField.REPORT_ID) + ".txt"))) {
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new ReportSenderException("report not kept", e);
        }
    }
}
