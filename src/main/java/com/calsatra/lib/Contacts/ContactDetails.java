/*
 * Holds a contact's id, name, phone and photo as a Serializable value. It is filled directly, from
 * bundled sample drawables, or by looking up a phone number through PhoneLookup (in the context
 * constructor and in resolvePhoto). The bitmap field is transient, so a serialized copy, such as
 * the one ContactPicker puts in its result bundle, arrives with no photo. getName falls back to
 * the phone, and getPhone prefixes "+" to plain digit strings of seven or more characters.
 */
package com.calsatra.lib.Contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ContactDetails implements Serializable{
  
  private static final long serialVersionUID = 737925773371632634L;
  
  public static ContactDetails getSampleJessica(Context context)
  {
    return getSampleContact(context,"+13105550003","Jessica",com.calsatra.lib.R.drawable.fake_face_alba);
  }
  public static ContactDetails getSampleJessicaHD(Context context)
  {
    return getSampleContact(context,"+13105550003","Jessica",com.calsatra.lib.R.drawable.fake_face_alba_large);
  }
  
  public static ContactDetails getSampleMegan(Context context)
  {
    return getSampleContact(context,"+13105550002","Megan",com.calsatra.lib.R.drawable.fake_face_mf);
  }
  
  public static ContactDetails getSampleBarack(Context context)
  {
    return getSampleContact(context,"+13105550001","B O",com.calsatra.lib.R.drawable.fake_face_bo);
  }
  
  public static ContactDetails getSampleJennifer(Context context)
  {
    return getSampleContact(context,"+13105550005","Jennifer",com.calsatra.lib.R.drawable.fake_face_aniston);
  }
  
  public static ContactDetails getSampleJenniferRu(Context context)
  {
    return getSampleContact(context,"+79031234567","\u0420\u201d\u0420\u00b6\u0420\u00b5\u0420\u0405\u0420\u0405\u0420\u0451\u0421\u201e\u0420\u00b5\u0421\u0402",com.calsatra.lib.R.drawable.fake_face_aniston);
  }
  
  public static ContactDetails getSampleGibson(Context context)
  {
    return getSampleContact(context,"+13105550007","Mel",com.calsatra.lib.R.drawable.fake_face_gibson);
  }
  
  public static ContactDetails getSampleAngelina(Context context)
  {
    return getSampleContact(context,"+13105550008","Angelina",com.calsatra.lib.R.drawable.fake_face_jolie);
  }
  public static ContactDetails getSampleAngelinaHD(Context context)
  {
    return getSampleContact(context,"+13105550008","Angelina",com.calsatra.lib.R.drawable.fake_face_jolie_large);
  }
  
  public static ContactDetails getSampleHoneyBunny(Context context)
  {
    return getSampleContact(context,"+12135550012","Yolanda",com.calsatra.lib.R.drawable.fake_face_honeybunny);
  }
  
  /**
   * Id -1 marks a contact that is not in the provider; the cast throws ClassCastException if the
   * resource does not decode to a BitmapDrawable.
   */
  private static ContactDetails getSampleContact(Context context,String phone,String name,int faceID)
  {
    Bitmap icon=((BitmapDrawable)(context.getResources().getDrawable(faceID))).getBitmap();
    return new ContactDetails(-1,name,phone,icon);
  }
  
  public void setId(long userId) 
  {
    this.userId = userId;
  }
  
  public void setName(String userName)
  {
    this.userName = userName;
  }
  
  public void setPhone(String userPhone)
  {
    this.userPhone=userPhone;
  }
  
  public void setImage(Bitmap userImage)
  {
    this.userImage = userImage;
  }
  
  public long getId() 
  {
    return userId;
  }
  
  /**
   * A null name and an empty name both count as having no name.
   */
  public boolean hasName()
  {
    return userName!=null&&userName.length()>0;
  }
  
  public String getName() 
  {
    return hasName()?userName:userPhone;
  }
  
  /**
   * The checks run in order: null gives ""; anything that is not an optional "+" followed by
   * digits (e.g. "555-1234") is returned unchanged; a "+" number is unchanged; fewer than 7
   * characters (e.g. "911") is unchanged; otherwise "13105550003" becomes "+13105550003".
   */
  public String getPhone()
  {
    return userPhone==null?"":
           !userPhone.matches("[+]?[\\d]+")?userPhone:
           userPhone.startsWith("+")?userPhone:
           userPhone.length()<7?userPhone:
           "+"+userPhone;
  }
  
  public Bitmap getImage() 
  {
    return userImage;
  }
  
  private long userId = 0;   // A null Contact
  private String userName=null;
  
  private String userPhone = null;
  /**
   * Transient, so this is null after deserialization.
   */
  private transient Bitmap userImage = null;
  
  public ContactDetails() {}
  
  public ContactDetails(long userId,String userName,String userPhone) 
  {
    this.userId = userId;
    this.userName = userName;
    this.userPhone = userPhone;
    this.userImage = null;
  }
  
  public ContactDetails(long userId,String userName,String userPhone, Bitmap userImage) 
  {
    this(userId,userName,userPhone);
    this.userImage = userImage;
  }
  
  public ContactDetails(Context context,String phone) 
  {
    this(context,phone,false);
  }
  
  /**
   * Starts with id 0 and an empty name and phone. A null phone leaves them as they are, and an
   * empty phone skips the lookup. bypassPhone keeps the caller's phone string instead of the
   * provider's stored form.
   */
  public ContactDetails(Context context,String phone, boolean bypassPhone) 
  {
    this(0,"","");
    if (phone == null) return;
    userPhone=phone;
    if(phone.length() > 0) 
    {                                      
      ContentResolver cr = context.getContentResolver();                                
      String[] projection = new String[] {
        PhoneLookup._ID, 
        PhoneLookup.DISPLAY_NAME, 
        PhoneLookup.NUMBER 
      };
                  
      Uri filter_uri= Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, 
                    Uri.encode(phone));        
      Cursor cursor= cr.query(filter_uri, projection, null, null, null);
                  
      // When nothing matches, the name stays "" and the id 0, so getName returns the phone.
      if (cursor.moveToFirst()) 
      {
        int nameColumn=cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME);
        this.userName= cursor.getString(nameColumn);
        // PhoneLookup._ID is the same "_id" column, so this lookup finds it in the projection.
        int idColumn=cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);        
        this.userId = cursor.getLong(idColumn);
        if (!bypassPhone)
        {
          int phoneColumn=cursor.getColumnIndexOrThrow(PhoneLookup.NUMBER);
          this.userPhone = cursor.getString(phoneColumn); 
        }
        InputStream input;
        // Tries matching rows until one yields a photo stream, each row with its own id.
        do
        {
        input = ContactsContract.Contacts.openContactPhotoInputStream(
                  context.getContentResolver(),
                  ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(idColumn)));
        cursor.moveToNext();
        }
        while (input==null&&!cursor.isAfterLast());
        
        // Without a photo stream on any matching row, userImage stays null.
        if (input!=null) this.userImage= ContactCommon.decodeBitmapStream(input);
      }  
      cursor.close();
    }
  }
  
  /**
   * On a match, this also overwrites the name and id with the first matching row's values, while
   * the phone stays as it is; with no match, no field changes.
   */
  public void resolvePhoto(Context context)
  {
    ContentResolver cr = context.getContentResolver();                                
    String[] projection = new String[] {
      PhoneLookup._ID, 
      PhoneLookup.DISPLAY_NAME
    };
                
    Uri filter_uri= Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, 
                  Uri.encode(userPhone));        
    Cursor cursor= cr.query(filter_uri, projection, null, null, null);
                
    if (cursor.moveToFirst()) 
    {
      int nameColumn=cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME);
      this.userName= cursor.getString(nameColumn);
      int idColumn=cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID);        
      this.userId = cursor.getLong(idColumn);
      
      InputStream input;
      // As in the constructor: each matching row is tried with its own id.
      do
      {
      input = ContactsContract.Contacts.openContactPhotoInputStream(
                context.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(idColumn)));
      cursor.moveToNext();
      }
      while (input==null&&!cursor.isAfterLast());
      
      if (input!=null) this.userImage= ContactCommon.decodeBitmapStream(input);
    }
    cursor.close();
  }
  
  /**
   * Unlike getPhone, this changes the stored value and checks only length, so "555-1234" (8
   * characters) becomes "+555-1234".
   */
  public void convertPhone()
  {
    if (userPhone!=null&&!userPhone.startsWith("+")&&userPhone.length()>6)
    {
      userPhone="+"+userPhone;
    }
  }
  
  
  /**
   * Default serialization only; the transient bitmap is neither written nor rebuilt on read.
   */
  private void writeObject(ObjectOutputStream out) throws IOException
  {
    out.defaultWriteObject();
  }
  
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException 
  {
    in.defaultReadObject();
  }
  
}
