// Stands in for the a_vcard library's VDataBuilder (a_vcard.android.syncml.pim): collects the parsed cards.
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder {
    public List<VNode> vNodeList = new ArrayList<VNode>();

    public VNode startRecord() {
        VNode node = new VNode();
        vNodeList.add(node);
        return node;
    }
}
