// Stands in for the a_vcard library's VNode (a_vcard.android.syncml.pim): one vCard, properties in file order.
package a_vcard.android.syncml.pim;

import java.util.ArrayList;

public class VNode {
    public ArrayList<PropertyNode> propList = new ArrayList<PropertyNode>();
}
