/*
 * Supplies phone-number suggestions from the contacts provider to an autocomplete field, one
 * dropdown row per matching phone entry. Filtering goes through runQueryOnBackgroundThread, which
 * uses a filter query provider when one is set and otherwise calls newCursor. newCursor asks
 * getSelection for the LIKE clauses, and getSelection also stores a case-insensitive regex in
 * m_regexStr as a side effect. bindView later reads that regex to wrap the first match in each
 * name and number in colored HTML, so highlighting follows the most recent constraint given to
 * getSelection. When a row is picked, convertToString supplies its phone number as the text.
 */
package com.calsatra.lib.Contacts;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.calsatra.lib.R;

public class AutoComplete extends CursorAdapter 
{
  /**
   * Mutable and shared by every instance: a constraint shorter than this gets an unfiltered query
   * and no highlighting.
   */
  public static int THRESHOLD=2;
  public static final String TAG="AutoComplete";
  protected Context m_context=null;
  protected String m_regexStr="";
  protected String m_regexNum="";
  /**
   * Static, so once the grouped query has thrown, every instance in the process goes straight to
   * the ungrouped query.
   */
  private static boolean _failFlag=false;
  

  public AutoComplete(Context context, Cursor c) 
  {
    super(context, c, true);
    m_context=context;
  }
  public final View newView(Context context, Cursor cursor, ViewGroup parent) 
  {
    
    final LayoutInflater inflater=LayoutInflater.from(context);
    final View view=inflater.inflate(R.layout.dropdown_contact, parent, false);
    view.setBackgroundResource(0);
    return view;
  } 
  
  public void bindView(View view, Context context, Cursor c) 
  {
    
    final TextView nameView=(TextView) view.findViewById(R.id.nameView);
    final TextView numberView=(TextView) view.findViewById(R.id.numberView);
    String name=c.getString(c.getColumnIndexOrThrow(Data.DISPLAY_NAME));
    String number=c.getString(c.getColumnIndexOrThrow(Data.DATA1));
    // $0 is the whole match, so only the matched characters get the orange-red font tag; e.g.
    // constraint "jo" gives regex "[jJ][oO]", and "John" becomes "<font …>Jo</font>hn".
    if (m_regexStr!=null) number=number.replaceFirst(m_regexStr,"<font color='#ff4500'>$0</font>");
    
    if (name!=null&&m_regexStr!=null)
    {
      // First highlights a match at the start of a later word, with the leading space inside the
      // tag; then, if the name itself starts with the match, that is highlighted too, so in "Jo
      // Jones" both "Jo" spans are marked.
      name=name.replaceFirst(" "+m_regexStr,"<font color='#ff4500'>$0</font>");
      if (name.matches(m_regexStr+".*"))
      {
        name=name.replaceFirst(m_regexStr,"<font color='#ff4500'>$0</font>");
      }
    }
    // A row without a display name shows the already highlighted number in the name view.
    if (name==null) name=number;
    
    nameView.setText(Html.fromHtml(name));
    numberView.setText(Html.fromHtml(number));
  }
  
  /**
   * Item ids are list positions, not the rows' _ID values.
   */
  public long getItemId(int position) 
  {
    return position;
  }
  
  protected class SelectionParams
  {
    public String sel;
    public String[] selArgs;
  }
  
  private SelectionParams getSelection(String constraint)
  {
    SelectionParams sp=new SelectionParams();
    if (constraint.length()>=THRESHOLD)
    {

      m_regexNum="";
      // Builds one bracket class per character: non-digit word characters get both cases, digits
      // stay literal and every other character is backslash-escaped; e.g. "a1+" gives
      // "[aA][1][\+]".
      for (int i=0;i<constraint.length();i++)
      {
        String c=constraint.substring(i,i+1);
        if (c.matches("[\\w]"))
        {
          if (c.matches("[\\D]"))
          {
            m_regexNum+="["+c.toLowerCase()+c.toUpperCase()+"]";
          }
          else
          {
            m_regexNum+="["+c+"]";
          }
        }
        else
        {
          // Other characters, such as "]", "\\" or "-", are escaped inside their brackets so each
          // stays a literal.
          m_regexNum+="[\\"+c+"]";
        }
      }
      m_regexStr=m_regexNum;    
      
      // Matches a name that starts with the constraint, a name with a later word that starts with
      // it, or a number that contains it; the three placeholders take selArgs in order.
      sp.sel=String.format("%1$s LIKE ? or %1$s LIKE ? or %2$s LIKE ?",Data.DISPLAY_NAME,Phone.NUMBER);
      sp.selArgs=new String[]{constraint+"%","% "+constraint+"%","%"+constraint+"%"};
  
    }
    else
    {
      // A null selection places no condition on the rows, and the empty regexes make bindView
      // highlight nothing.
      sp.sel=null;
      sp.selArgs=null;
      m_regexStr="";
      m_regexNum="";
    }
    return sp;
  }
  
  public Cursor newCursor(CharSequence constraint)
  {
    // A null constraint becomes empty, which is below any positive threshold.
    String l_constraint=(constraint!=null?constraint.toString():"");
    String[] projection={Data._ID,Phone.NUMBER, Phone.TYPE, Data.DISPLAY_NAME, ContactsContract.Contacts.TIMES_CONTACTED};
    SelectionParams selParams=getSelection(l_constraint);
    Cursor c;
    if (!_failFlag)
    {
      try
      {
        // The closing parenthesis and GROUP BY appended to the selection form valid SQL only when
        // the provider wraps the selection in parentheses; grouping collapses rows that share a
        // number, and "1" stands in as an always-true condition.
        c=m_context.getContentResolver().query(
              Phone.CONTENT_URI, projection, (selParams.sel!=null?selParams.sel:"1")+") GROUP BY ("+Phone.NUMBER, 
              selParams.selArgs, Data.DISPLAY_NAME + " ASC");
        return c;
      }
      catch (SQLiteException e)
      {
        Log.e(TAG,"Unable to use default query, trying another one");
        _failFlag=true;
      }
    }

    // This fallback has no grouping, so a number stored on several rows shows up several times.
    c=m_context.getContentResolver().query(
          Phone.CONTENT_URI, projection, (selParams.sel!=null?selParams.sel:"1"), 
          selParams.selArgs, Data.DISPLAY_NAME + " ASC");
    return c;
  }
  
  public Cursor runQueryOnBackgroundThread(CharSequence constraint) 
  {
    String l_constraint=(constraint!=null?constraint.toString():"");
    return getFilterQueryProvider()!=null?getFilterQueryProvider().runQuery(l_constraint):newCursor(l_constraint);
  }
  
  @Override
  public String convertToString(Cursor cursor)
  {
    String r="";
    try
    {
      // Phone.NUMBER is the same DATA1 column that bindView shows; if the column is missing or
      // unreadable, the exception is swallowed and "" is returned.
      r=cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
    }
    catch (Exception e)
    {
      
    }
    return r;
  }
  
  public Intent saveContact(String number,boolean isNew)
  {
    return null;
  }
}
