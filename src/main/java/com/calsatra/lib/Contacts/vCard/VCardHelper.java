/*
 * Turns message text that begins with BEGIN:VCARD into a short "vCard: <full name>" label, using
 * the a_vcard VCardParser and a small visitor over the first parsed contact. The button and link
 * variants also copy the name, organisation, title, up to three phones and up to three emails into
 * a VCardHolder kept as the view's tag. They then attach a click listener that opens
 * ContactImportDialog, or a bad-vCard warning when parsing failed. The simple-text and
 * simple-string variants only collect the FN value for display, and text without the BEGIN:VCARD
 * prefix is treated as plain text.
 */
package com.calsatra.lib.Contacts.vCard;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import a_vcard.android.syncml.pim.vcard.VCardParser;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class VCardHelper {

	/**
	 * Returns true and shows buttonView instead of textView when text is a vCard, otherwise the
	 * reverse. text must be non-null, because startsWith is called on it directly.
	 */
	public static boolean vCardToButton(final Context context, String text, TextView buttonView, TextView textView) {
		boolean hasvCard=false;
		if (text.startsWith("BEGIN:VCARD")) {
			final StringBuilder vBuilder = new StringBuilder();
			vBuilder.append("vCard");
			PropertyNodesTraverser traverser = new PropertyNodesTraverser() {
				VCardHolder vCardHolder = null;
				@Override
				protected void visitNode(PropertyNode prop, String name, String value) {
					if (name.equalsIgnoreCase("FN")) {
						vBuilder.append(": ").append(value);
						vCardHolder.name = value;
					} else if (name.equalsIgnoreCase("ORG")) {
						vCardHolder.company = value;
					} else if (name.equalsIgnoreCase("TITLE")) {
						vCardHolder.title = value;
					} else if (name.equalsIgnoreCase("TEL")) {
						// phoneCounter picks the slot: the first TEL goes into phone, the second
						// into phoneSec and the third into phoneTer, each together with that
						// property's TYPE parameter set.
						switch (phoneCounter) {
						case 0:
							vCardHolder.phone = prop.propValue;
							vCardHolder.phoneType = prop.paramMap_TYPE;
							break;
						case 1:
							vCardHolder.phoneSec = prop.propValue;
							vCardHolder.phoneSecType = prop.paramMap_TYPE;
							break;
						case 2:
							vCardHolder.phoneTer = prop.propValue;
							vCardHolder.phoneTerType = prop.paramMap_TYPE;
							break;
						default:
							break;
						}
						// The counter keeps rising past 2, so a fourth or later TEL falls to the
						// default branch and is dropped. emailCounter below works the same way.
						phoneCounter++;
					} else if (name.equalsIgnoreCase("EMAIL")) {
						switch (emailCounter) {
						case 0:
							vCardHolder.email = value;
							break;
						case 1:
							vCardHolder.emailSec = value;
							break;
						case 2:
							vCardHolder.emailTer = value;
							break;
						default:
							break;
						}
						emailCounter++;
					} 
				}

				int phoneCounter = 0;
				int emailCounter = 0;

				{
					try {
						vCardHolder = (VCardHolder) buttonView.getTag();	
					} catch (ClassCastException e) {
					    vCardHolder = null;
					}
					if (vCardHolder == null) {
						vCardHolder = new VCardHolder();
						buttonView.setTag(vCardHolder);
					}
					vCardHolder.clear();
				}
			};
			// parse runs all visits before it returns, so the holder is filled before any listener
			// is attached.
			boolean parsed = traverser.parse(text);
			if (parsed) {
				// The listener looks up the tag at click time instead of capturing the holder, so
				// a view rebound to a newer card imports the newer data.
				buttonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						VCardHolder vCardHolder = null;
						try {
							vCardHolder = (VCardHolder) v.getTag();
						} catch (ClassCastException e) {
							vCardHolder = null;
						}
						if (vCardHolder != null) {
							final ContactImportDialog dialog = new ContactImportDialog(
									context, vCardHolder);
							dialog.show();
						}
					}
				});
			} else {
				// On a parse failure no property was visited, so the label stays "vCard" and the
				// tag holds a cleared holder.
				buttonView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View buttonView) {
						DialogHelper.getWarningDialog(context,
								R.string.contact_bad_vcard).show();
					}
				});
			}
			buttonView.setText(vBuilder.toString());
			buttonView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			hasvCard=true;
		} else {
			buttonView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
		}
		return hasvCard;
	}
	
	/**
	 * Same flow as vCardToButton, but the label is built as HTML so it is shown underlined like a
	 * link.
	 */
	public static boolean vCardToLink(final Context context, String text, TextView LinkView, TextView textView) {
		boolean hasvCard=false;
		if (text.startsWith("BEGIN:VCARD")) {
			final StringBuilder vBuilder = new StringBuilder();		
			vBuilder.append("<u>vCard");			
			PropertyNodesTraverser traverser = new PropertyNodesTraverser() {
				VCardHolder vCardHolder = null;			
				@Override
				protected void visitNode(PropertyNode prop, String name, String value) {
					if (name.equalsIgnoreCase("FN")) {
						// the name is inserted into HTML markup, so escape it
						vBuilder.append(": ").append(value != null ? TextUtils.htmlEncode(value) : value);
						vCardHolder.name = value;
					} else if (name.equalsIgnoreCase("ORG")) {
						vCardHolder.company = value;
					} else if (name.equalsIgnoreCase("TITLE")) {
						vCardHolder.title = value;
					} else if (name.equalsIgnoreCase("TEL")) {
						switch (phoneCounter) {
						case 0:
							vCardHolder.phone = prop.propValue;
							vCardHolder.phoneType = prop.paramMap_TYPE;
							break;
						case 1:
							vCardHolder.phoneSec = prop.propValue;
							vCardHolder.phoneSecType = prop.paramMap_TYPE;
							break;
						case 2:
							vCardHolder.phoneTer = prop.propValue;
							vCardHolder.phoneTerType = prop.paramMap_TYPE;
							break;
						default:
							break;
						}
						phoneCounter++;
					} else if (name.equalsIgnoreCase("EMAIL")) {
						switch (emailCounter) {
						case 0:
							vCardHolder.email = value;
							break;
						case 1:
							vCardHolder.emailSec = value;
							break;
						case 2:
							vCardHolder.emailTer = value;
							break;
						default:
							break;
						}
						emailCounter++;
					} 
				}

				int phoneCounter = 0;
				int emailCounter = 0;

				{
					try {
						vCardHolder = (VCardHolder) LinkView.getTag();	
					} catch (ClassCastException e) {
					    vCardHolder = null;
					}
					if (vCardHolder == null) {
						vCardHolder = new VCardHolder();
						LinkView.setTag(vCardHolder);
					}
					vCardHolder.clear();
				}
			};
			boolean parsed = traverser.parse(text);
			if (parsed) {
				LinkView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						VCardHolder vCardHolder = null;
						try {
							vCardHolder = (VCardHolder) v.getTag();
						} catch (ClassCastException e) {
							vCardHolder = null;
						}
						if (vCardHolder != null) {
							final ContactImportDialog dialog = new ContactImportDialog(
									context, vCardHolder);
							dialog.show();
						}
					}
				});
			} else {
				LinkView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View LinkView) {
						DialogHelper.getWarningDialog(context,
								R.string.contact_bad_vcard).show();
					}
				});
			}
			// Closes the underline tag opened at the start before the string is turned into styled
			// text.
			vBuilder.append("</u>");
			LinkView.setText(Html.fromHtml(vBuilder.toString()));

			LinkView.setVisibility(View.VISIBLE);
			textView.setVisibility(View.GONE);
			hasvCard=true;
		} else {
			LinkView.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
		}
		return hasvCard;
	}
	
	
	
	

	/**
	 * Only the label and colour are set: setclr for a vCard, defaulttxtclr otherwise. The parse
	 * result is ignored, so a card that fails to parse still shows "vCard" in setclr. For
	 * non-vCard input the view's text is not changed.
	 */
	public static boolean vCardToSimpleText(String text, TextView textView, int defaulttxtclr, int setclr) {
		boolean hasvCard;
		if (text.startsWith("BEGIN:VCARD")) {
			final StringBuilder vBuilder = new StringBuilder();
			vBuilder.append("vCard");
			PropertyNodesTraverser traverser = new PropertyNodesTraverser() {
				@Override
				protected void visitNode(PropertyNode prop, String name, String value) {
					if (name.equalsIgnoreCase("FN")) {
						vBuilder.append(": ").append(value);
					}
				}
			};
			traverser.parse(text);
			textView.setTextColor(setclr);
			textView.setText(vBuilder.toString());
			hasvCard=true;
		} else {
			textView.setTextColor(defaulttxtclr);
			hasvCard=false;
		}
		return hasvCard;
	}
	/**
	 * For "BEGIN:VCARD ... FN:Ann Lee ..." this returns "vCard: Ann Lee"; any other text comes
	 * back unchanged.
	 */
	public static String vCardToSimpleString(String text) {
		if (text.startsWith("BEGIN:VCARD")) {
			final StringBuilder vBuilder = new StringBuilder();
			vBuilder.append("vCard");
			PropertyNodesTraverser traverser = new PropertyNodesTraverser() {
				@Override
				protected void visitNode(PropertyNode prop, String name, String value) {
					if (name.equalsIgnoreCase("FN")) {
						vBuilder.append(": ").append(value);
					}
				}
			};
			traverser.parse(text);
			text=vBuilder.toString();
		}
		return text;
	}
	
	/**
	 * Template for walking a vCard: parse builds the node list and then calls visitNode once for
	 * each named property of the first contact, in the order the parser listed them.
	 */
	private static abstract class PropertyNodesTraverser {

		public final boolean parse(String lText) {
			VCardParser parser = new VCardParser();
			VDataBuilder builder = new VDataBuilder();
			boolean parsed;
			try {
				// Any exception from the parser counts as a failed parse, so callers only see the
				// boolean. The builder's node list is only read when parsing succeeded.
				parsed = parser.parse(lText, "UTF-8", builder);
			} catch (Exception e) {
				parsed = false;
				e.printStackTrace();
			}
			if (parsed) {
				List<VNode> pimContacts = builder.vNodeList;
				traverse(pimContacts);
			}
			return parsed;
		}

		private void traverse(Collection<VNode> pimContacts) {
			Iterator<VNode> contacts = pimContacts.iterator();
			if (contacts.hasNext()) {
				VNode contact = contacts.next();
				// only the first contact is visited
				ArrayList<PropertyNode> props = contact.propList;
				for (PropertyNode prop : props) {
					// Skipping null or unnamed properties means visitNode always gets a non-null
					// name, so the equalsIgnoreCase calls in subclasses cannot fail on it. The
					// value may still be null.
					if ((prop != null) && (prop.propName != null)) {
						visitNode(prop, prop.propName, prop.propValue);
					}
				}
			}
		}

		protected abstract void visitNode(PropertyNode prop, String name,
				String value);
	}
}
