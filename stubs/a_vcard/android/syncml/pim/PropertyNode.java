// Stands in for the a_vcard library's PropertyNode (a_vcard.android.syncml.pim): one vCard property.
package a_vcard.android.syncml.pim;

import java.util.LinkedHashSet;
import java.util.Set;

public class PropertyNode {
    /** Upper-case name, group prefix removed. */
    public String propName;
    /** Decoded value; structured parts joined by ";". */
    public String propValue;
    /** TYPE parameters, named or bare, comma lists split. */
    public Set<String> paramMap_TYPE = new LinkedHashSet<String>();
}
