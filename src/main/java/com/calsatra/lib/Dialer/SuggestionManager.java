/*
 * Builds dialer suggestions from recent call history and phone contacts, each loaded on a
 * background task, and filters them against a typed constraint. Each loader stores its list in
 * mHistoryItems or mContactsItems and then re-runs refreshForStringConstraint with
 * mLatestConstraint. A refresh turns the constraint into a name pattern built from dial-pad letter
 * classes and a number pattern, matches both lists, and folds contacts whose numbers already
 * appear in history into those history items. It then publishes the result on the main thread to a
 * weakly held delegate. Results older than the last published one are dropped, and matched lists
 * are cached so that a constraint extending the previous one only searches those matches.
 */
package com.calsatra.lib.Dialer;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.util.Log;

import com.calsatra.lib.R;
import com.calsatra.lib.Dialer.SuggestionItem.PhoneNumberItem;
import com.calsatra.lib.common.PhoneNumber;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SuggestionManager {

	/**
	 * Receives the full suggestion list together with the two patterns that produced it; both
	 * patterns are null when the constraint was empty.
	 */
	public interface Delegate {
		public void suggestionsUpdated(List<SuggestionItem> currentSugestions, Pattern namePattern, Pattern numberPattern);
	}
	
	/**
	 * Appended as a LIMIT after the date ordering, so it caps grouped rows (distinct numbers) when
	 * GROUP BY is accepted, and raw call rows in the plain fallback.
	 */
	private static final int HISTORY_LIMIT = 50;
	
	protected final static String TAG = "Dialer.SuggestionManager";
	private Context mContext;
	private List<ContactsItem> mContactsItems = new ArrayList<ContactsItem>();
	private List<HistoryItem> mHistoryItems = new ArrayList<HistoryItem>();
	/**
	 * Matches of the last published constraint, used as the search base when the next constraint
	 * extends it; after an empty constraint these point at the full lists themselves, and they are
	 * null only before the first publish.
	 */
	private List<ContactsItem> mContactsItemsCache;
	private List<HistoryItem> mHistoryItemsCache;
	
	// keep these across events to optimize search speed
    private String mCurrentConstraint = "";
    /**
     * Patterns of the last published result; the number pattern also takes part in deciding
     * whether narrowing from the caches is allowed.
     */
    private Pattern mCurrentNamePattern = null;
	private Pattern mCurrentNumberPattern = null;
	
	/**
	 * The last published list, handed straight to a delegate when one is set later.
	 */
	private List<SuggestionItem> mCurrentSuggestions = new ArrayList<SuggestionItem>();
    /**
     * Set as soon as a refresh is requested, before its result arrives, so a reload re-filters
     * with what was typed last rather than with what was last shown.
     */
    private String mLatestConstraint = "";
	// Empty until setDelegate, so results published before it reach no one.
	private WeakReference<Delegate> mDelegate = new WeakReference<Delegate>(null);
	
	// results of older constraints arriving late are dropped
	private long mConstraintID = 0;
	/**
	 * ID of the last published result; compared against each finishing task's ID.
	 */
	private long mCurrentConstraintID = 0;
	/**
	 * Returns the current value and then increments it, so the first task gets 0 and each later
	 * task a larger ID, in the order the tasks are constructed.
	 */
	private long getConstraintID() {
		return mConstraintID++;
	}
	
	/**
	 * Held only so the observer stays registered on the call log; it projects only the row ID.
	 */
	private Cursor mWatchCursor;
    /**
     * The Handler binds onChange to the thread that constructs this manager, so that thread needs
     * a Looper.
     */
    private ContentObserver mWatchCursorObserver = new ContentObserver(new Handler()) {

        @Override
        public boolean deliverSelfNotifications() {
            // Changes written by this same process also trigger a reload.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Reloading history ends with a refresh of mLatestConstraint, so the delegate sees the
            // new call log without any new input.
            populateHistorySuggestions();
        }
    };
	
    public SuggestionManager(Context context) {
    	mContext = context;
    	
		mWatchCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls._ID}, null, null, null);
		mWatchCursor.registerContentObserver(mWatchCursorObserver);
    }
    
    @Override
    protected void finalize() throws Throwable {
    	// The only place the watch cursor is unregistered and closed; it runs when the instance is
    	// garbage-collected.
    	mWatchCursor.unregisterContentObserver(mWatchCursorObserver);
    	mWatchCursor.close();
    	super.finalize();
    }
    
	/**
	 * Both loaders run independently and each triggers its own refresh when done, so the delegate
	 * can receive two updates, the first with the other list still empty or still old.
	 */
	public void loadSource() {
		populateHistorySuggestions();
		populateContactSuggestions();
	}
	
    /**
     * Pushes the current state immediately, so a late-attached delegate does not wait for the next
     * refresh; because only a weak reference is kept, the caller must hold the delegate strongly.
     */
    public void setDelegate(Delegate delegate) {
    	mDelegate = new WeakReference<SuggestionManager.Delegate>(delegate);
    	if (mDelegate.get() != null) mDelegate.get().suggestionsUpdated(mCurrentSuggestions, mCurrentNamePattern, mCurrentNumberPattern);
    }
    
	/**
	 * Digit and letter constraints go through the same string path.
	 */
	public void refreshForDigiAlphaConstraint(String constraint, final boolean retainSingleMatches) {
		refreshForStringConstraint(constraint, retainSingleMatches);
    }

    /**
     * The constraint must not be null, since its length is read in the background; each call
     * starts its own task with a fresh ID.
     */
    public void refreshForStringConstraint(String constraint, final boolean retainSingleMatches) {
    
    	mLatestConstraint = constraint;
    	
    	new AsyncTask<String, Void, Void>() {
    		
    		// Task-local results, computed in the background and copied into the manager's fields
    		// only in onPostExecute, and only if they are not stale.
    		private String lConstraint;
    		private List<HistoryItem> lHistoryItemsCache;
    		private List<ContactsItem> lContactsItemsCache;
    		private List<SuggestionItem> lRetSuggestions = new ArrayList<SuggestionItem>();
    		private Pattern lNameConstraintPattern;
    		private Pattern lNumberConstraintPattern;
    		// Assigned when the task object is created on the calling thread, so IDs follow call
    		// order rather than completion order.
    		private long lConstraintID = getConstraintID();
    		
    		@Override
    		protected Void doInBackground(String... params) {

        		// The constraint handed to execute.
        		lConstraint = params[0];
        		
        		if (lConstraint.length() != 0) {
        		
		    		// produce regular expressions for digit and alphabets
		    		lNameConstraintPattern = namePatternFromConstraint(lConstraint);
		    		// Digits are kept; the leading forms "7 9" and "8 9", with an optional plus,
		    		// are made to match each other.
		    		lNumberConstraintPattern = numberPatternFromConstraint(lConstraint);
		    		
		    		// a longer constraint with the same prefix only narrows the previous results
		    		List<HistoryItem> historyItems;
		    		List<ContactsItem> contactsItems;
		    		// Narrowing from the cached matches is valid only when the new constraint
		    		// extends the last applied one. For example, "23" can search the matches of
		    		// "2", because anything matching "23" also matched "2". Shorter or diverging
		    		// constraints restart from the full lists, and so does a number pattern that
		    		// first takes the "[+]?[78]9" form: "79" also matches "89...", which "7" did not.
		    		if (mCurrentConstraint.length() < lConstraint.length() && lConstraint.startsWith(mCurrentConstraint)
		    				&& (mCurrentNumberPattern == null || mCurrentNumberPattern.pattern().startsWith("[+]?[78]9")
		    					|| !lNumberConstraintPattern.pattern().startsWith("[+]?[78]9"))) {
		    			// A reload's refresh repeats the same constraint, which is not longer than
		    			// mCurrentConstraint, so it searches the fresh full lists instead of
		    			// caches built from older data.
		    			if (mHistoryItemsCache != null) {
		    				historyItems = mHistoryItemsCache;
		        		} else {
		        			historyItems = mHistoryItems;
		        		}
		    			if (mContactsItemsCache != null) {
		    				contactsItems = mContactsItemsCache;
		        		} else {
		        			contactsItems = mContactsItems;
		        		}
		    		} else {
		    			historyItems = mHistoryItems;
		    			contactsItems = mContactsItems;
		    		}
		    		    		
		    		// The history items collected here are the same objects held in mHistoryItems,
		    		// not copies.
		    		lHistoryItemsCache = getHistoryItemsMatchingPattern(historyItems, lNameConstraintPattern, lNumberConstraintPattern);
		    		// build unique list: contacts already present in the history are merged into it
		    		lContactsItemsCache = getContactsMatchingPattern(contactsItems, lNameConstraintPattern, lNumberConstraintPattern);
		    		// Contacts sharing a number with a matched history item are collected here and
		    		// then removed, so each number shows once, under its history entry.
		    		List<SuggestionItem> duplicateItems = new ArrayList<SuggestionItem>();
		    		for (SuggestionItem iteratedHistoryItem : lHistoryItemsCache) {
		    			for (SuggestionItem iteratedContactItem : lContactsItemsCache) {
		    				for (SuggestionItem.PhoneNumberItem iteratedHistoryPhoneNumberItem : iteratedHistoryItem.getItemNumbers()) {
		    					// Relies on PhoneNumberItem equality; one shared number is enough
		    					// to fold the whole contact into the history item.
		    					if (iteratedContactItem.getItemNumbers().contains(iteratedHistoryPhoneNumberItem)) {
		    						for (String iteratedDisplayName : iteratedContactItem.getItemDisplayNames()) {
		    							// Because the history item is the shared object from
		    							// mHistoryItems, names added here stay on it for later
		    							// refreshes too.
		    							iteratedHistoryItem.addDisplayName(iteratedDisplayName);
		    						}
		    			    		duplicateItems.add(iteratedContactItem);
		    						// Leaves only the number loop, so the same contact can still
		    						// pass its names to further history items and be listed twice
		    						// for removal, which removeAll tolerates.
		    						break;
		    					}
		    				}
		    			}
		    		}
		    		lContactsItemsCache.removeAll(duplicateItems);
					
		    		// When exactly one history entry and no contact remains, that grouped entry is
		    		// replaced by every call-log row for its numbers, newest first; for example, a
		    		// number called three times yields three items, each with its own date and
		    		// type.
		    		if (lHistoryItemsCache.size() == 1 && lContactsItemsCache.size() == 0) {
		    			// found a single number from the history
		    			// show all related call history steps
		    			
		    			StringBuilder numberINConstraintBuilder = new StringBuilder();
		    			List<String> numberINArgs = new ArrayList<String>();
		    			// Builds one placeholder per number, so two numbers give " IN (?, ?)",
		    			// with the values passed as selection arguments.
		    			numberINConstraintBuilder.append(" IN (");
		    			for (Iterator<SuggestionItem.PhoneNumberItem> sipniIterator = lHistoryItemsCache.get(0).getItemNumbers().iterator(); sipniIterator.hasNext();) {
		    				SuggestionItem.PhoneNumberItem iteratedPhoneNumberItem = sipniIterator.next();
		    				numberINConstraintBuilder.append("?");
		    				numberINArgs.add(String.valueOf(iteratedPhoneNumberItem.getPhone()));
		    				if (sipniIterator.hasNext()) {
		    					numberINConstraintBuilder.append(", ");
		    				}
		    			}
		    			numberINConstraintBuilder.append(")");
		    			String numberINConstraint = numberINConstraintBuilder.toString();
		    			
		    			// This list is always a fresh list made by the matcher, so clearing it
		    			// leaves mHistoryItems intact; after publishing, a longer constraint
		    			// narrows from these per-call rows.
		    			lHistoryItemsCache.clear();
		    			String[] projection = new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.DATE};
		            	String sortOrder = CallLog.Calls.DATE + " DESC";
		            	// No LIMIT here, unlike the load, so every matching call is read.
		            	Cursor fullHistoryCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, projection, CallLog.Calls.NUMBER+numberINConstraint, numberINArgs.toArray(new String[0]), sortOrder);
				        final int COLUMN_INDEX_NUMBER = fullHistoryCursor.getColumnIndex(CallLog.Calls.NUMBER);
		                final int COLUMN_INDEX_TYPE = fullHistoryCursor.getColumnIndex(CallLog.Calls.TYPE);
		                final int COLUMN_INDEX_CACHED_NAME = fullHistoryCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
		                final int COLUMN_INDEX_CACHED_NUMBER_TYPE = fullHistoryCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);
		                final int COLUMN_INDEX_CACHED_NUMBER_LABEL = fullHistoryCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
		                final int COLUMN_INDEX_DATE = fullHistoryCursor.getColumnIndex(CallLog.Calls.DATE);
		                while (fullHistoryCursor.moveToNext()) {
		                    HistoryItem iteratedHistoryItem = new HistoryItem();
		                        
		                    String iteratedTypeLabel = null;
		                    int iteratedType = fullHistoryCursor.getInt(COLUMN_INDEX_CACHED_NUMBER_TYPE);
		                    // A custom type uses its stored label; any other type, or a custom one
		                    // with no label, falls back to the platform's string for that type.
		                    if (iteratedType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
		                    	iteratedTypeLabel = fullHistoryCursor.getString(COLUMN_INDEX_CACHED_NUMBER_LABEL);
		                    }
		                    if (iteratedTypeLabel == null) {
		                    	int labelID = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(iteratedType);
		                    	iteratedTypeLabel = mContext.getString(labelID);
			                }
		                    
		                    String iteratedPhoneNumber = fullHistoryCursor.getString(COLUMN_INDEX_NUMBER);
		                    PhoneNumberItem pni = new PhoneNumberItem(iteratedPhoneNumber, iteratedTypeLabel);
		                    iteratedHistoryItem.addPhoneNumber(pni);
		                    String iteratedDisplayName = fullHistoryCursor.getString(COLUMN_INDEX_CACHED_NAME);
		                    iteratedHistoryItem.addDisplayName(iteratedDisplayName);
		                    long date = fullHistoryCursor.getLong(COLUMN_INDEX_DATE);
		                    iteratedHistoryItem.setDate(date);
		                    int type = fullHistoryCursor.getInt(COLUMN_INDEX_TYPE);
		                    iteratedHistoryItem.setType(type);
			                lHistoryItemsCache.add(iteratedHistoryItem);
		                }
		                
		                fullHistoryCursor.close();
		    		}
		    		
	        		// History entries come before contacts in the published list.
	        		lRetSuggestions.addAll(lHistoryItemsCache);
	        		lRetSuggestions.addAll(lContactsItemsCache);
        		
        		} else {
        			// empty constraint: everything is suggested
        			lNameConstraintPattern = null;
        			lNumberConstraintPattern = null;
        			lRetSuggestions.addAll(mHistoryItems);
	        		lRetSuggestions.addAll(mContactsItems);

	        		lHistoryItemsCache = mHistoryItems;
	        		lContactsItemsCache = mContactsItems;
        		}
        		
    			return null;
    		}
    		
    		@Override
    		protected void onPostExecute(Void result) {
    			// Drops results whose ID is below the last published one; for example, if "12"
    			// gets ID 4 and "123" gets ID 5, and 4 finishes after 5, then 4 is discarded,
    			// while an older task finishing first is shown and then replaced.
    			if (lConstraintID >= mCurrentConstraintID) {
    				
    				mHistoryItemsCache = lHistoryItemsCache;
    				mContactsItemsCache = lContactsItemsCache;
    				
    				mCurrentSuggestions = lRetSuggestions;
    				mCurrentNamePattern = lNameConstraintPattern;
    				mCurrentNumberPattern = lNumberConstraintPattern;
    				if (mDelegate.get() != null) mDelegate.get().suggestionsUpdated(mCurrentSuggestions, mCurrentNamePattern, mCurrentNumberPattern);
    	    		
    	    		mCurrentConstraintID = lConstraintID;
    	    		// Updated only here, so narrowing is judged against the last published
    	    		// constraint, not the last requested one.
    	    		mCurrentConstraint = lConstraint;
    	    		
    			}
    		}
		}.execute(constraint);
    }
    
    // maps each dial-pad digit to a character class of its letters
    private Pattern namePatternFromConstraint(String constraint) {
    	// Substitution order matters: the plus sign is handled before "0" brings in "\s+", whose
    	// plus must stay a quantifier, and "0" is expanded before 2 to 9, whose later passes find
    	// no digits from 2 to 9 in its replacement.
    	String patternConstraint = constraint;
    	
    	patternConstraint = patternConstraint.replaceAll("[+]", "\\+");
    	try {
	    	// Every non-word character is wrapped in its own character class so it matches
	    	// literally.
	    	patternConstraint = patternConstraint.replaceAll("([^\\w])", String.format("[$1]", mContext.getString(R.string.dial_9)));
	    	patternConstraint = patternConstraint.replaceAll("[+]", "[+]");
	    	// "0" matches whitespace, a plus or a zero; for example, "20" becomes the key 2 class
	    	// followed by "(\s+|[+0])", which matches a key 2 letter followed by a space.
	    	patternConstraint = patternConstraint.replaceAll("0", Matcher.quoteReplacement("(\\s+|[+0])"));
	    	// Each digit from 2 to 9 becomes a class of its dial_N string resource plus the digit
	    	// itself, because "$0" in the replacement is the matched digit; "1" stays literal.
	    	patternConstraint = patternConstraint.replaceAll("2", String.format("[%s$0]", mContext.getString(R.string.dial_2)));
	    	patternConstraint = patternConstraint.replaceAll("3", String.format("[%s$0]", mContext.getString(R.string.dial_3)));
	    	patternConstraint = patternConstraint.replaceAll("4", String.format("[%s$0]", mContext.getString(R.string.dial_4)));
	    	patternConstraint = patternConstraint.replaceAll("5", String.format("[%s$0]", mContext.getString(R.string.dial_5)));
	    	patternConstraint = patternConstraint.replaceAll("6", String.format("[%s$0]", mContext.getString(R.string.dial_6)));
	    	patternConstraint = patternConstraint.replaceAll("7", String.format("[%s$0]", mContext.getString(R.string.dial_7)));
	    	patternConstraint = patternConstraint.replaceAll("8", String.format("[%s$0]", mContext.getString(R.string.dial_8)));
	    	patternConstraint = patternConstraint.replaceAll("9", String.format("[%s$0]", mContext.getString(R.string.dial_9)));
    	} catch(Exception e) {}

        // Case-insensitive, so the letter classes match upper and lower case, and find() elsewhere
        // matches anywhere in a name.
        return Pattern.compile(patternConstraint, Pattern.CASE_INSENSITIVE);
    }
    
    private Pattern numberPatternFromConstraint(String constraint) {
    	String patternConstraint = constraint;
    	// Drops every character except digits, "p", ".", "+" and ","; for example, "7912" becomes
    	// "[+]?[78]912", which finds "7912", "+7912" and "8912".
    	return Pattern.compile(patternConstraint.replaceAll("[^\\dp.+,]", "").replaceFirst("^[+]?[78]9", "+?[78]9").replaceAll("[+]", "[+]"), Pattern.CASE_INSENSITIVE);
    }
    
    /**
     * A contact matches if any display name contains the name pattern or any formatted number
     * contains the number pattern; it is added at most once, in input order, and name checks run
     * first.
     */
    private List<ContactsItem> getContactsMatchingPattern(List<ContactsItem> contactsItemsCache, Pattern lNameConstraintPattern, Pattern lNumberConstraintPattern) {
        List<ContactsItem> matchingContactsItems = new ArrayList<ContactsItem>();
        
        // For each contact
        ITERATE_ALL_CONTACTS:
        for (ContactsItem iteratedContactsItem: contactsItemsCache) {
        	
        	// check contacts items vs alphabetic constraint
            for (String iteratedContactDisplayName: iteratedContactsItem.getItemDisplayNames()) {
            	if (lNameConstraintPattern.matcher(iteratedContactDisplayName).find()) {
            		matchingContactsItems.add(iteratedContactsItem);
            		continue ITERATE_ALL_CONTACTS;
            	}
            }
            
	        for (PhoneNumberItem iteratedContactPhone: iteratedContactsItem.getItemNumbers()) {
		        
	        	// Numbers are compared in the form PhoneNumber formats them, not as stored.
	        	PhoneNumber iteratedPhoneNumber = new PhoneNumber(iteratedContactPhone.getPhone());
	
		        // match against number pattern
		        if (lNumberConstraintPattern.matcher(iteratedPhoneNumber.getFormattedNumber()).find()) {
		        	matchingContactsItems.add(iteratedContactsItem);
		        	break;
		        }
	        }
        }
        
        return matchingContactsItems;
    }
    
    /**
     * The same rule as for contacts, applied to history items; the returned list is always new,
     * but the items in it are shared.
     */
    private List<HistoryItem> getHistoryItemsMatchingPattern(List<HistoryItem> historyItemsCache, Pattern lNameConstraintPattern, Pattern lNumberConstraintPattern) {
        List<HistoryItem> matchingHistoryItems = new ArrayList<HistoryItem>();
        
        // For each history item
        ITERATE_ALL_HISTORY_ITEMS:
        for (HistoryItem iteratedHistoryItem: historyItemsCache) {

        	// check history items vs alphabetic constraint
            for (String iteratedContactDisplayName: iteratedHistoryItem.getItemDisplayNames()) {
            	if (lNameConstraintPattern.matcher(iteratedContactDisplayName).find()) {
            		matchingHistoryItems.add(iteratedHistoryItem);
            		continue ITERATE_ALL_HISTORY_ITEMS;
            	}
            }
            
	        for (PhoneNumberItem iteratedContactPhone: iteratedHistoryItem.getItemNumbers()) {
		        
	        	PhoneNumber iteratedPhoneNumber = new PhoneNumber(iteratedContactPhone.getPhone());
	
		        // match against number pattern
		        if (lNumberConstraintPattern.matcher(iteratedPhoneNumber.getFormattedNumber()).find()) {
		        	matchingHistoryItems.add(iteratedHistoryItem);
		        	break;
		        }
	        }
        }
        
        return matchingHistoryItems;
    }
    
	// orders IDs by their position in the base list; unknown IDs go last
	private static class IDsComparator implements Comparator<Integer> {
		/**
		 * With base [42, 7], compare(7, 42) gives 1 - 0 = 1, so 42 sorts first; IDs not in the
		 * base go after known ones.
		 */
		List<Integer> mBaseOrdering = new ArrayList<Integer>();

		public IDsComparator(List<Integer> baseOrdering) {
			this.mBaseOrdering = baseOrdering;
		}
		
		@Override
		public int compare(Integer id1, Integer id2) {
			// A null base makes all IDs equal, so a TreeMap would keep only one key.
			if (mBaseOrdering == null) return 0;
			int idx1 = mBaseOrdering.indexOf(id1);
			if (idx1 < 0) return 1;
			int idx2 = mBaseOrdering.indexOf(id2);
			if (idx2 < 0) return -1;
			return idx1-idx2;
		}
	}
	
	private void populateContactSuggestions() {
		new AsyncTask<Void, Void, List<ContactsItem>>() {
			@Override
	        protected List<ContactsItem> doInBackground(Void... arg0) {
				
	        	String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.TIMES_CONTACTED, ContactsContract.CommonDataKinds.Phone.PHOTO_ID, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID};
	        	String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
				Cursor contactsCursor;
	        	
                // GROUP BY is smuggled in through the selection; fall back to a plain query if rejected
                try {
					// Relies on the provider wrapping the selection in parentheses: the text
					// closes the opening one, and the provider's closing one ends the last group
					// column, so rows with the same name, photo and number collapse into one.
					contactsCursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, " 1) GROUP BY ("+ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME+"), ("+ContactsContract.CommonDataKinds.Phone.PHOTO_ID+"), ("+ContactsContract.CommonDataKinds.Phone.NUMBER, null, sortOrder);
                } catch(Exception e) {
					// The plain query keeps every phone row; grouping by raw ID below still builds
					// one item per raw contact.
					contactsCursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, sortOrder);
                }

	        	List<ContactsItem> contactsSuggestions = new ArrayList<ContactsItem>();
		        // A null or empty result gives an empty list, which is still stored and still
		        // triggers a refresh.
		        if (contactsCursor == null || contactsCursor.getCount() == 0) {
	                Log.e(TAG, "null or empty cursor!");
	                if (contactsCursor != null) contactsCursor.close();
	                return contactsSuggestions;
	            }
		        
		        final int COLUMN_INDEX_NUMBER = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		        final int COLUMN_INDEX_TYPE = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
		        final int COLUMN_INDEX_LABEL = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL);
		        final int COLUMN_INDEX_DISPLAY_NAME = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
		        final int COLUMN_INDEX_PHOTO_ID = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID);
		        final int COLUMN_INDEX_RAW_CONTACT_ID = contactsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID);
		        
		        List<Integer> originalOrder = new ArrayList<Integer>();
		        Comparator<Integer> idsComparator = new IDsComparator(originalOrder);
		        // Values come out in first-seen order of raw IDs, that is, in the cursor's name
		        // order. New keys are put before being appended to originalOrder, so the
		        // comparator places them last, which is the same place they hold once appended.
		        Map<Integer, ContactsItem> groupedContacts = new TreeMap<Integer, ContactsItem>(idsComparator);
		        // The first raw ID seen for a number is reused for later rows with an equal
		        // number; rows (A, raw 5, n1) and (B, raw 9, n1) both land in item 5, which then
		        // holds names A and B.
		        Map<PhoneNumberItem, Integer> rawIDforNumbers = new HashMap<PhoneNumberItem, Integer>();
		        while (contactsCursor.moveToNext()) {
		        	
		        	PhoneNumberItem iteratedContactNumber = phoneNumberFromCursorFields(mContext, contactsCursor, COLUMN_INDEX_NUMBER, COLUMN_INDEX_TYPE, COLUMN_INDEX_LABEL);
		        	
		        	// group by rawID
		        	Integer rawID = null;
		        	// Rows without a number always use their own raw ID, because a null number is
		        	// never looked up.
		        	if (iteratedContactNumber != null) rawID = rawIDforNumbers.get(iteratedContactNumber);
		        	if (rawID == null) {
		        		rawID = contactsCursor.getInt(COLUMN_INDEX_RAW_CONTACT_ID);
		        		rawIDforNumbers.put(iteratedContactNumber, rawID);
		        	}
		        	ContactsItem iteratedContactsItem = groupedContacts.get(rawID);
		        	if (iteratedContactsItem == null) {
		        		iteratedContactsItem = new ContactsItem(rawID);
		        		groupedContacts.put(rawID, iteratedContactsItem);
		        	}
		        	
	                if (iteratedContactNumber != null) iteratedContactsItem.addPhoneNumber(iteratedContactNumber);
	                if (!originalOrder.contains(rawID)) originalOrder.add(rawID);
	                String iteratedDisplayName = contactsCursor.getString(COLUMN_INDEX_DISPLAY_NAME);
		            iteratedContactsItem.addDisplayName(iteratedDisplayName);
	                long photoID = -1;
	                // Reading the column as a string tells SQL NULL apart from 0; a missing photo
	                // is recorded as -1.
	                if (contactsCursor.getString(COLUMN_INDEX_PHOTO_ID) != null) photoID = contactsCursor.getLong(COLUMN_INDEX_PHOTO_ID);
		            iteratedContactsItem.addPhotoID(photoID);
		        }
		        
		        contactsCursor.close();
		        
		        contactsSuggestions.addAll(groupedContacts.values());
		        
		        return contactsSuggestions;
	        }
			
			@Override
			protected void onPostExecute(List<ContactsItem> contactsItems) {
				mContactsItems = contactsItems;
				// Re-runs the latest requested constraint against the new contact list; single
				// matches are not retained.
				SuggestionManager.this.refreshForStringConstraint(mLatestConstraint, false);
			}
		}.execute();
	}

	/**
	 * Returns null when the number column is null; otherwise its label is chosen the same way as
	 * for history rows.
	 */
	private static PhoneNumberItem phoneNumberFromCursorFields(Context context, Cursor cursor, int COLUMN_INDEX_NUMBER, int COLUMN_INDEX_TYPE, int COLUMN_INDEX_LABEL) {
		PhoneNumberItem ret = null;
		String iteratedPhoneNumber = cursor.getString(COLUMN_INDEX_NUMBER);
		if (iteratedPhoneNumber == null) return ret;
		
		String iteratedTypeLabel = null;
		int iteratedType = cursor.getInt(COLUMN_INDEX_TYPE);
		if (iteratedType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
			iteratedTypeLabel = cursor.getString(COLUMN_INDEX_LABEL);
		}
		if (iteratedTypeLabel == null) {
			int labelID = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(iteratedType);
			iteratedTypeLabel = context.getString(labelID);
		}
		
		ret = new PhoneNumberItem(iteratedPhoneNumber, iteratedTypeLabel);
		return ret;
	}

	protected void populateHistorySuggestions() {
		new AsyncTask<Void, Void, List<HistoryItem>>() {
			@Override
	        protected List<HistoryItem> doInBackground(Void... arg0) {

	        	// COUNT(*) per grouped number gives how many calls that number has in the log.
	        	String[] counterProjection = new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.DATE, "COUNT (*) as count"};
	        	String[] noCounterProjection = new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE, CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.DATE};
	        	// The LIMIT rides on the sort order, so it follows the ORDER BY in the generated
	        	// query.
	        	String sortOrder = CallLog.Calls.DATE + " DESC LIMIT "+HISTORY_LIMIT;
	        	Cursor historyCursor = null;
	        	boolean hasCounter = false;

                // GROUP BY is smuggled in through the selection; fall back step by step if rejected
                try {
	            	// The same parenthesis trick groups rows by number; if it throws or returns
	            	// null, the code tries again without the count column, then with no grouping
	            	// at all.
	            	historyCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, counterProjection, "1) GROUP BY ( "+CallLog.Calls.NUMBER, null, sortOrder);
	            	hasCounter = true;
                } catch(Throwable e) {
                    e.printStackTrace();
                }
                if (historyCursor == null) {
	                try {
		            	historyCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, noCounterProjection, "1) GROUP BY ( "+CallLog.Calls.NUMBER, null, sortOrder);
	                } catch(Throwable e) {
	                    e.printStackTrace();
	                }
                }
                if (historyCursor == null) {
	                historyCursor = mContext.getContentResolver().query(CallLog.Calls.CONTENT_URI, noCounterProjection, null, null, sortOrder);
                }
	            
		        
	        	List<HistoryItem> historySuggestions = new ArrayList<HistoryItem>();
		        if (historyCursor == null || historyCursor.getCount() == 0) {
	                Log.e(TAG, "null or empty cursor!");
	                if (historyCursor != null) historyCursor.close();
	                return historySuggestions;
	            }
		        
		        final int COLUMN_INDEX_NUMBER = historyCursor.getColumnIndex(CallLog.Calls.NUMBER);
		        final int COLUMN_INDEX_TYPE = historyCursor.getColumnIndex(CallLog.Calls.TYPE);
		        final int COLUMN_INDEX_CACHED_NAME = historyCursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
		        final int COLUMN_INDEX_CACHED_NUMBER_TYPE = historyCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_TYPE);
		        final int COLUMN_INDEX_CACHED_NUMBER_LABEL = historyCursor.getColumnIndex(CallLog.Calls.CACHED_NUMBER_LABEL);
		        final int COLUMN_INDEX_DATE = historyCursor.getColumnIndex(CallLog.Calls.DATE);
		        while (historyCursor.moveToNext()) {
		        	HistoryItem iteratedHistoryItem = new HistoryItem();
		        		
		        	String iteratedTypeLabel = null;
		        	int iteratedType = historyCursor.getInt(COLUMN_INDEX_CACHED_NUMBER_TYPE);
		        	if (iteratedType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
		        		iteratedTypeLabel = historyCursor.getString(COLUMN_INDEX_CACHED_NUMBER_LABEL);
		        	}
		        	if (iteratedTypeLabel == null) {
		        		int labelID = ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(iteratedType);
		        		iteratedTypeLabel = mContext.getString(labelID);
		        	}

					String iteratedPhoneNumber = historyCursor.getString(COLUMN_INDEX_NUMBER);
					PhoneNumberItem pni = new PhoneNumberItem(iteratedPhoneNumber, iteratedTypeLabel);
					iteratedHistoryItem.addPhoneNumber(pni);
		            String iteratedDisplayName = historyCursor.getString(COLUMN_INDEX_CACHED_NAME);
		            iteratedHistoryItem.addDisplayName(iteratedDisplayName);
		            
		            long date = historyCursor.getLong(COLUMN_INDEX_DATE);
		            iteratedHistoryItem.setDate(date);
		            int type = historyCursor.getInt(COLUMN_INDEX_TYPE);
		            iteratedHistoryItem.setType(type);

		            if (hasCounter) {
			            final int COLUMN_INDEX_COUNT = historyCursor.getColumnIndex("count");
		            	int count = historyCursor.getInt(COLUMN_INDEX_COUNT);
		            	iteratedHistoryItem.setCount(count);
		            }

		            // merge into an existing item sharing a phone number
		            boolean isNew = true;
		            ITERATE_ALL_HISTORY_ITEMS:
		    		for (HistoryItem existingHistoryItem : historySuggestions) {
						ITERATE_ALL_EXISTING_ITEM_NUMBERS:
		    			for (PhoneNumberItem existingHistoryItemNumber : existingHistoryItem.getItemNumbers()) {
		    	            for (PhoneNumberItem newHistoryItemNumber : iteratedHistoryItem.getItemNumbers()) {
	    	            		if (existingHistoryItemNumber.equals(newHistoryItemNumber)) {
	    	            			existingHistoryItem.merge(iteratedHistoryItem);
	    	            			isNew = false;
	    	            			break ITERATE_ALL_EXISTING_ITEM_NUMBERS;
	    	                	}
		    	            }
		    			}
	    	            // Stops after the first merge, so a row is never merged into two items.
	    	            if (!isNew) {
	    	            	break ITERATE_ALL_HISTORY_ITEMS;
	    	            }
		    		}
		    		if (isNew) {
		    			historySuggestions.add(iteratedHistoryItem);
		    		}
		        }
		        
		        historyCursor.close();
		        
		        return historySuggestions;
	        }
			
			@Override
			protected void onPostExecute(List<HistoryItem> historyItems) {
				// Replaces the full history list; the refresh that follows searches it in full,
				// because the repeated constraint is not an extension of the current one.
				mHistoryItems = historyItems;
				SuggestionManager.this.refreshForStringConstraint(mLatestConstraint, false);
			}
		}.execute();
	}
}
