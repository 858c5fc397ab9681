package com.calsatra.lib.Dialer;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.R;
import com.calsatra.lib.Dialer.SuggestionItem.PhoneNumberItem;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Адаптер для представления истории вызовов и списка контактов.
 * <p>
 * Содержит в себе следующий механизм оптимизации: сами по себе фотографии контактов и
 * иконки связываются с конкретными элементами списка контактов в процессе создания
 * адаптера в фоновом режиме. Пока фотография не подгружена, используются заглушки.
 * По мере загрузки фотографий адаптер автоматически обновляет список.
 *
 */
@SuppressLint("SimpleDateFormat")
public class SuggestionAdapter extends ArrayAdapter<SuggestionItem> {

	// Типы отображаемых представлений
	private static final int VIEW_TYPE_CONTACT = 0;
	private static final int VIEW_TYPE_HISTORY = 1;

	private Theme mTheme;

    // Предварительно загруженные
    // фотографии для элементов списка контактов.
	private static Map<Long, Bitmap> sPhotosForID = new ConcurrentHashMap<Long, Bitmap>();

    // Предварительно загруженная
    // дополнительная информация для элементов списка истории вызовов.
    private static Map<String, HistoryItemInfoCache> sHistoryInfo = new ConcurrentHashMap<String, HistoryItemInfoCache>();

	// Заглушки
	private static Bitmap sDefaultPhoto = null;
	private static Drawable sArrowDrawable = null;

	// Опции форматирования даты и времени для отображения
	// времени вызова в истории
	private static SimpleDateFormat sSDFDate = new SimpleDateFormat("d MMM");
	private static SimpleDateFormat sSDFTime = new SimpleDateFormat("HH:mm");

	// Максимальная высота иконки или фото контакта
	// (для приведения всех фото и иконок к этому размеру)
	private static int MAX_HEIGHT = 0;

    // Компилированный паттерн для отделения совпадающей
    // части имени (и, как следствие, для выделения жирным)
    private Pattern mConstraintNamePattern = null;
    // аналогично для номера телефона
    private Pattern mConstraintNumberPattern = null;
	
	/**
	 * Конструктор
	 * @param context Контекст
	 * @param items Первоначальный список элементов 
	 */
	public SuggestionAdapter(Context context, List<SuggestionItem> items, Pattern constraintNamePattern, Pattern constraintNumberPattern, Theme theme) {
		super(context, 0, items);

        // Инициализация максимальной высоты иконки или фото контакта
		if ( MAX_HEIGHT == 0 ) {
			// 42 dp converted to pixels for this screen, for example 84 px at density 2.0. It is
			// computed once per process and shared by all instances, because the field is static.
			float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, getContext().getResources().getDisplayMetrics());
			MAX_HEIGHT = (int) px; 
		}
		
		// Инициализация заглушки для фото
		if ( sDefaultPhoto == null ) {
			// A single decoded default bitmap is shared by all adapters and by every cache entry
			// that is still a stub.
			sDefaultPhoto = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_def_user);
		}

        // В случае отсутствия задаем тему по умолчанию
        applyTheme(theme == null ? new Theme() : theme);

        mConstraintNamePattern = constraintNamePattern;
        mConstraintNumberPattern = constraintNumberPattern;

        // Отсюда стартуем загрузку информации и фото для
        // истории и контактов в фоновом режиме
		new Preloader().execute(items.toArray(new SuggestionItem[0]));
	}

    /**
     * Загрузить фотографии для элементов списка контактов
     */
	private class PhotosLoader extends AsyncTask<Long, Void, Void> {

		@Override
		protected Void doInBackground(Long... photoIDs) {
			int counter = 0;
			int step = 5;
			for (long photoID : photoIDs) {
               Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoID);
               Cursor c = getContext().getContentResolver().query(photoUri,
                  new String[] {ContactsContract.CommonDataKinds.Photo.PHOTO},
                  null,
                  null,
                  null);

               byte[] photoBytes = null;
               try {
                  // Deleted or absent photo rows leave photoBytes null, and then the stub stays in
                  // the map.
                  if (c.moveToFirst()) {
                     photoBytes = c.getBlob(0);
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               } finally {
                  c.close();
               }


				// Если фото было загружено, пытаемся его отмасштабировать
				Bitmap tmp = null;
				if ( photoBytes != null ) {
					try {
						Bitmap unscaled = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
						tmp = scaledBitmap(unscaled);
					} catch (Exception ex) {}
					
					// A failed decode leaves the existing entry, usually the default stub, in
					// place, so this ID is not requested again.
					if ( tmp != null ) {
						// и добавляем в коллекцию, если не было сбоев
						sPhotosForID.put(photoID, tmp);
					}
				}

				// На пятой итерации и далее с удвоением интервала - OnProgressUpdate()
				counter++;
				if ( counter == step ) {
					// Doubling the threshold refreshes the list after the 5th, 10th, 20th, 40th...
					// photo, so a long list causes only about log2(n) redraws instead of one per
					// photo.
					step += step;
					publishProgress();
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				// This is called on the UI thread. Exceptions are swallowed so that a refresh
				// arriving after the list is gone cannot crash it.
				SuggestionAdapter.this.notifyDataSetChanged();
			} catch (Exception e) {}
		}
		
		@Override
		protected void onPostExecute(Void result) {
			try {
				SuggestionAdapter.this.notifyDataSetChanged();
			} catch (Exception e) {}
		}
	}

    /**
     * Загрузить дополнительную информацию для элементов истории
     * и фото из контактов для элементов истории
     */
	private class HistoryInfoLoader extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... phoneNumbers) {
			int counter = 0;
			int step = 5;
			for (String phoneNumber : phoneNumbers) {
				ContentResolver cr = getContext().getContentResolver();
				Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
				String[] projection = new String[] {
						PhoneLookup._ID,
						PhoneLookup.DISPLAY_NAME
				};
				Cursor cursor = cr.query(uri, projection, null, null, null);

                HistoryItemInfoCache hiic = new HistoryItemInfoCache();
                hiic.displayName = null;
                hiic.photo = null;

				if (cursor.moveToFirst()) {
					hiic.displayName = cursor.getString(cursor.getColumnIndexOrThrow(PhoneLookup.DISPLAY_NAME));

                    // Параллельно с именем загружаем фото (первое найденное среди совпавших контактов)
                    InputStream input;
					// Walks the matching contacts until one has a photo stream or the cursor runs
					// out. The display name always comes from the first match, while the photo may
					// come from a later one.
					while (true) {
						long userID = cursor.getLong(cursor.getColumnIndexOrThrow(PhoneLookup._ID));
						input = Contacts.openContactPhotoInputStream(getContext().getContentResolver(),
							ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userID));
						// The cursor is advanced before the exit test, so isAfterLast() is checked
						// against the row after the one just read and the loop never reads past
						// the last row.
						cursor.moveToNext();
						
						if  (  (input != null) || cursor.isAfterLast()  ) {
							break;
						}
					}

					if ( input != null ) {
						// Если фото было загружено, пытаемся его отмасштабировать
						try {
							// загружаем фото без какого-либо масштабирования - затем загруженное фото
							// масштабируется методом scaledBitmap()
							Bitmap unscaledBitmap = BitmapFactory.decodeStream(input, null, null);
							Bitmap tmp = scaledBitmap(unscaledBitmap);
							hiic.photo = tmp;
						} catch (Exception exc) {
							// A decode failure falls back to the default photo. A null stream
							// leaves photo null, and getView then substitutes the default.
							hiic.photo = sDefaultPhoto;
						} finally {
							try {
								input.close();
							} catch (Exception exc) {
							}
						}
					}
				}

				cursor.close();

				// Добавляем в коллекцию даже неудачную информацию - чтобы
				// больше не пытаться ее загрузить
				sHistoryInfo.put(phoneNumber, hiic);

				// На пятой итерации и далее с удвоением интервала - OnProgressUpdate()
				counter++;
				// Same doubling schedule as the photo loader: refreshes after the 5th, 10th,
				// 20th... number, then once more in onPostExecute for the remainder.
				if ( counter == step ) {
					step += step;
					publishProgress();
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			try {
				SuggestionAdapter.this.notifyDataSetChanged();
			} catch (Exception e) {}
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				SuggestionAdapter.this.notifyDataSetChanged();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Метод предварительного масштабирования фото для возможно большего уменьшения объема
	 * @return Отмасштабированное по высоте (с соблюдением пропорций) фото
	 */
	private static Bitmap scaledBitmap(Bitmap srcBitmap) {
		Bitmap scaledBitmap = srcBitmap;
		// Bitmaps no taller than MAX_HEIGHT are returned as is and never upscaled. MAX_HEIGHT must
		// be set first, which the constructor does.
		if ( scaledBitmap.getHeight() > MAX_HEIGHT ) {
			float divider = (float)scaledBitmap.getHeight() / (float)MAX_HEIGHT;
			float newWidth = (float)scaledBitmap.getWidth() / divider;
			scaledBitmap = Bitmap.createScaledBitmap(
					scaledBitmap,
					(int)newWidth,
					MAX_HEIGHT,
					true);
			// The source is recycled only when a scaled copy was made. Callers must not reuse the
			// bitmap they passed in. Example: with MAX_HEIGHT 84 px, a 120x160 photo becomes
			// 63x84.
			srcBitmap.recycle();
		}
		return scaledBitmap;
	}
	
	/**
	 * Внутренний класс для хранения предзагруженной информации по элементу истории
	 */
	private static class HistoryItemInfoCache {
		public String displayName;
		public Bitmap photo;
	}
	
	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Any item that is not a ContactsItem is drawn, and later cast, as a history item.
		return (getItem(position) instanceof ContactsItem) ? VIEW_TYPE_CONTACT : VIEW_TYPE_HISTORY;
	}

    /**
     * Возвращает позицию первого контакта в списке.
     * Удобно для определения того, когда начинается список контактов.
     * Если не найдено ни одного контакта - возвращает 0.
     * @return Позиция первого контакта
     */
    public int getFirstContactPosition() {
		for (int i = 0; i < getCount(); i++) {
			if ( getItem(i) instanceof ContactsItem ) {
				return i;
			}
		}
        // A result of 0 is ambiguous: it also means the first item is a contact.
        return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
		int type = getItemViewType(position);

		if (view == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(type == VIEW_TYPE_CONTACT ? R.layout.dialer_suggestion_contact_layout : R.layout.dialer_suggestion_history_layout, parent, false);
		}
		
		if ( type == VIEW_TYPE_CONTACT ) {
			ContactViewHolder holder = (ContactViewHolder) view.getTag();
			if (holder == null) {
				holder = new ContactViewHolder();
				view.setTag(holder);
				holder.delimiter = view.findViewById(R.id.dialer_suggestion_delimiter);
				holder.photo = (ImageView)view.findViewById(R.id.dialer_suggestion_image);
				holder.displayName = (TextView)view.findViewById(R.id.dialer_suggestion_displayname);
				holder.phone = (TextView)view.findViewById(R.id.dialer_suggestion_phone);
			}

            // The divider appears only on the first contact row that directly follows a history
            // row.
            holder.delimiter.setVisibility((position > 0) && (getItem(position - 1) instanceof HistoryItem) ? View.VISIBLE : View.GONE);

			holder.displayName.setTextColor(mTheme.getPrimaryTextColor());
			holder.phone.setTextColor(mTheme.getSecondaryTextColor());
			
			ContactsItem ci = (ContactsItem)getItem(position);
			List<PhoneNumberItem> phoneNumbers = ci.getItemNumbers();
			List<String> displayNames = ci.getItemDisplayNames();
			List<Long> photoIDs = ci.getItemPhotoIDs();
			
			// Номер телефона для отображения
			if ( phoneNumbers.size() > 0 ) {
				String text = phoneNumbers.get(0).getPhone();

                // Если есть совпадение по номеру с условием поиска -
                // берем его и окружаем тегами <b></b>
                if ( mConstraintNumberPattern != null ) {
                    for (PhoneNumberItem pni : phoneNumbers) {
                        Matcher matcher = mConstraintNumberPattern.matcher(pni.getPhone());
                        if ( matcher.find() ) {
                            // Only the first number that matches is shown, with its first match
                            // wrapped in bold tags for Html.fromHtml. If nothing matches, the
                            // first number is shown unbolded.
                            text = matcher.replaceFirst("<b>$0</b>");
                            break;
                        }
                    }
                }

				holder.phone.setText(Html.fromHtml(text));
				holder.phone.setVisibility(View.VISIBLE);
				// В случае более чем одного номера используется стрелочка, напоминающая о возможности выбора номера
                holder.phone.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						(phoneNumbers.size() > 1) ? sArrowDrawable : null,
						null);
			} else {
				holder.phone.setVisibility(View.GONE);
			}

            setDisplayNameView(displayNames, holder.displayName);

            // Определение фотографии по первому действительному ID
			Bitmap photo = null;
			for (long photoID : photoIDs) {
				if ( photoID > 0 ) {
					// Проверяем, есть ли фото в коллекции (уже загружено/ведется загрузка)
					photo = sPhotosForID.get(photoID);
					// Если фото отсутствует в коллекции фото, то оно сразу в нее добавится
					// (будет проставлена заглушка с дальнейшей подгрузкой в фоновом режиме)
					if ( photo == null ) {
						// The stub is stored before the loader starts, so later getView calls for
						// the same ID do not start another loader. The row still shows the default
						// icon, because photo stays null.
						sPhotosForID.put(photoID, sDefaultPhoto);
                        // Запрашиваем фото в фоновом режиме
						new PhotosLoader().execute(photoID);
					}
					// Only the first positive photo ID is considered. If it has no photo, later
					// IDs are not tried.
					break;
				}
			}
			if ( photo == null ) {
				holder.photo.setImageResource(R.drawable.icon_def_user);
			} else {
				holder.photo.setImageBitmap(photo);
			}
		}
		else if ( type == VIEW_TYPE_HISTORY ) {
			HistoryViewHolder holder = (HistoryViewHolder) view.getTag();
			if (holder == null) {
				holder = new HistoryViewHolder();
				view.setTag(holder);
				holder.photo = (ImageView)view.findViewById(R.id.dialer_suggestion_image);
				holder.type = (ImageView)view.findViewById(R.id.dialer_suggestion_call_type);
				holder.displayName = (TextView)view.findViewById(R.id.dialer_suggestion_displayname);
				holder.phone = (TextView)view.findViewById(R.id.dialer_suggestion_phone);
				holder.count = (TextView)view.findViewById(R.id.dialer_suggestion_count);
				holder.date = (TextView)view.findViewById(R.id.dialer_suggestion_date);
				holder.time = (TextView)view.findViewById(R.id.dialer_suggestion_time);
			}

			holder.displayName.setTextColor(mTheme.getPrimaryTextColor());
			holder.phone.setTextColor(mTheme.getSecondaryTextColor());

            HistoryItem hi = (HistoryItem)getItem(position);
			List<PhoneNumberItem> phoneNumbers = hi.getItemNumbers();
			List<String> displayNames = hi.getItemDisplayNames();
			
			// Номер телефона для отображения
			String phone = null;
			if ( phoneNumbers.size() > 0 ) {
				phone = phoneNumbers.get(0).getPhone();
				String text = phone;

                // Если есть совпадение по номеру с условием поиска -
                // берем его и окружаем тегами <b></b>
                if ( mConstraintNumberPattern != null ) {
                    for (PhoneNumberItem pni : phoneNumbers) {
                        Matcher matcher = mConstraintNumberPattern.matcher(pni.getPhone());
                        if ( matcher.find() ) {
                            text = matcher.replaceFirst("<b>$0</b>");
                            break;
                        }
                    }
                }

				holder.phone.setText(Html.fromHtml(text));
				holder.phone.setVisibility(View.VISIBLE);
				// В случае более чем одного номера используется стрелочка, напоминающая о возможности выбора номера
                holder.phone.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						(phoneNumbers.size() > 1) ? sArrowDrawable : null,
						null);
			} else {
				holder.phone.setVisibility(View.GONE);
			}

            HistoryItemInfoCache hiic = null;
            // With no phone number there is no cache key, so the stub below is used and no loader
            // is started.
            if ( phone != null ) {
                // Проверяем, существует ли информация об элементе
                hiic = sHistoryInfo.get(phone);
                if ( hiic == null ) {
                    // Если информация не существует - запрашиваем
                    // ее загрузку, а в истинном списке пока ставим заглушки
                    hiic = new HistoryItemInfoCache();
                    hiic.photo = sDefaultPhoto;
                    hiic.displayName = displayNames.size() > 0 ? displayNames.get(0) : null;

                	// A loader is started for each row whose number has no cache entry yet. The
                	// stub built here is not stored, so rebinding the row before the loader
                	// finishes starts another one.
                	new HistoryInfoLoader().execute(phone);
                }
            }

            // Если по какой-то причине информация не определена -
            // ставим заглушки
            if ( hiic == null ) {
                hiic = new HistoryItemInfoCache();
                hiic.photo = sDefaultPhoto;
                hiic.displayName = displayNames.size() > 0 ? displayNames.get(0) : null;
            }
            // В противном случае добавляем имя контакта в конец списка (если оно есть)
            else if ( hiic.displayName != null ) {
                // This appends to the item's copy of its names, so nothing builds up across binds;
                // setDisplayNameView still shows the first name unless a later one matches the
                // pattern.
                displayNames.add(hiic.displayName);
            }

            setDisplayNameView(displayNames, holder.displayName);

            // Выставляем ссылку на фото (или заглушку) из загруженной информации

            holder.photo.setImageBitmap(
                (hiic.photo != null) ? hiic.photo : sDefaultPhoto);
			
			// Число недавних вызовов
			if ( hi.getCount() > 1 ) {
				holder.count.setText(String.format("(%d)", hi.getCount()));
				holder.count.setVisibility(View.VISIBLE);
			} else {
				holder.count.setVisibility(View.GONE);
			}
			
			// Дата последнего вызова
			Date date = new Date(hi.getDate());
			
			holder.date.setText(sSDFDate.format(date));
			holder.time.setText(sSDFTime.format(date));

			holder.date.setTextColor(mTheme.getDateTextColor());
			holder.time.setTextColor(mTheme.getDateTextColor());
			holder.count.setTextColor(mTheme.getDateTextColor());

			// тип звонка
			switch ( hi.getType() ) {
				case CallLog.Calls.INCOMING_TYPE:
					holder.type.setImageResource(R.drawable.call_arrow_in);
					holder.type.setVisibility(View.VISIBLE);
					break;
				case CallLog.Calls.OUTGOING_TYPE:
					holder.type.setImageResource(R.drawable.call_arrow_out);
					holder.type.setVisibility(View.VISIBLE);
					break;
				case CallLog.Calls.MISSED_TYPE:
					holder.type.setImageResource(R.drawable.call_arrow_missed);
					holder.type.setVisibility(View.VISIBLE);
					break;
				default:
					holder.type.setVisibility(View.GONE);
					break;
			}
			
		}
		
		return view;
	}

	/**
	 * Задать цветовую тему для отображения списка контактов.
	 * @param theme Цветовая тема
	 */
	public void applyTheme(Theme theme) {
		mTheme = theme;
		// The arrow drawable is shared and its tint is replaced on every call, so it affects all
		// instances.
		sArrowDrawable = getContext().getResources().getDrawable(R.drawable.tiny_down_arrow_white);
		sArrowDrawable.setColorFilter(theme.getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
		notifyDataSetChanged();
	}

    private void setDisplayNameView(List<String> displayNames, TextView displayNameView) {
        if ( displayNames.size() > 0 ) {
            String text = displayNames.get(0);

            // Если есть совпадение по имени с условием поиска -
            // берем его и окружаем тегами <b></b>
            if ( mConstraintNamePattern != null ) {
                for (String dn : displayNames) {
                    Matcher matcher = mConstraintNamePattern.matcher(dn);
                    if ( matcher.find() ) {
                        // The first name that matches is shown with its first match in bold. Note
                        // that this can choose a name other than the first one.
                        text = matcher.replaceFirst("<b>$0</b>");
                        break;
                    }
                }
            }

            displayNameView.setText(Html.fromHtml(text));
            displayNameView.setVisibility(View.VISIBLE);
        } else {
            displayNameView.setVisibility(View.GONE);
        }
    }

    // Предзагрузчик информации и фото для истории и контактов
    private class Preloader extends AsyncTask<SuggestionItem, Void, Void> {

        private List<String> mPhoneNumbersFromHistory = new ArrayList<String>();
        private List<Long> mPhotoIDsFromContacts = new ArrayList<Long>();

        @Override
        protected Void doInBackground(SuggestionItem... items) {

            HistoryItemInfoCache hiicStub = new HistoryItemInfoCache();
            hiicStub.photo = sDefaultPhoto;
            hiicStub.displayName = "";

            for (SuggestionItem si : items) {
                if ( si instanceof HistoryItem ) {
                    HistoryItem hi = (HistoryItem)si;
                    if ( hi.getItemNumbers().size() > 0 ) {
                        String phone = hi.getItemNumbers().get(0).getPhone();
                        mPhoneNumbersFromHistory.add(phone);

                        // Если в словаре еще нет информации для текущего номера -
                        // добавляем для него заглушку. После загрузки
                        // заглушки будут заменены на действительную информацию
                        if ( sHistoryInfo.get(phone) == null ) {
                            // A single shared stub with an empty name is stored for every unseen
                            // number. Its non-null presence makes getView skip starting another
                            // loader while the preload is pending.
                            sHistoryInfo.put(phone, hiicStub);
                        }
                    }

                }
                else if ( si instanceof ContactsItem ) {
                    ContactsItem ci = (ContactsItem)si;
                    for (long photoID : ci.getItemPhotoIDs()) {
                        if ( photoID > 0 ) {
                            // The ID is boxed once, so the same Long is used as both the list
                            // element and the map key.
                            Long photoIDobj = photoID;
                            mPhotoIDsFromContacts.add(photoIDobj);

                            // Если в словаре еще нет фотографии для текущего ID -
                            // добавляем для него заглушку. После загрузки
                            // заглушки будут заменены на действительную фотографию
                            if ( sPhotosForID.get(photoIDobj) == null ) {
                                // A stub is put in place before loading, so getView finds an entry
                                // and does not start a second PhotosLoader for the same ID.
                                sPhotosForID.put(photoIDobj, sDefaultPhoto);
                            }
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Both loaders start only here, on the UI thread, after the stubs are in the static
            // maps. Until then getView already sees the stubs and starts no loaders of its own.
            new HistoryInfoLoader().execute(mPhoneNumbersFromHistory.toArray(new String[0]));
            new PhotosLoader().execute(mPhotoIDsFromContacts.toArray(new Long[0]));
        }
    }

    /**
     * Класс для хранения информации о цветовой теме списка дозвона (черная/белая)
     */
    public static class Theme {
        /**
         * Цветовая тема, соответствующая светлой теме Android,
         * то есть с черным цветом основного текста
         */
        public final static Theme LIGHT_THEME = new Theme(Color.BLACK, Color.BLACK, Color.BLACK);
        /**
         * Цветовая тема, соответствующая темной теме Android ("по умолчанию"),
         * то есть с белым цветом основного текста
         */
        public final static Theme DARK_THEME = new Theme(Color.WHITE, Color.WHITE, Color.WHITE);

        private int mPrimaryTextColor;
        private int mSecondaryTextColor;
        private int mDateTextColor;

        /**
         * Конструктор по умолчанию, равносильный {@link #DARK_THEME}
         */
        public Theme() {
            // Same colours as DARK_THEME, but as a separate instance.
            this(Color.WHITE, Color.WHITE, Color.WHITE);
        }

        /**
         * Конструктор с использованием resource-ID цветовых тем
         * @param context Контекст
         * @param primaryTextColorRes Resource-ID цвета названий контактов
         * @param secondaryTextColorRes Resource-ID цвета телефонных номеров
         * @param dateTextColorRes Resource-ID цвета даты и времени звонка
         */
        public Theme(Context context, int primaryTextColorRes, int secondaryTextColorRes, int dateTextColorRes) {
            this(
                    context.getResources().getColor(primaryTextColorRes),
                    context.getResources().getColor(secondaryTextColorRes),
                    context.getResources().getColor(dateTextColorRes)
            );
        }

        /**
         * Конструктор с использованием значений цвета
         * @param primaryTextColor Цвет названий контактов
         * @param secondaryTextColor Цвет телефонных номеров
         * @param dateTextColor Цвет даты и времени звонка
         */
        public Theme(int primaryTextColor, int secondaryTextColor, int dateTextColor) {
            mPrimaryTextColor = primaryTextColor;
            mSecondaryTextColor = secondaryTextColor;
            mDateTextColor = dateTextColor;
        }

        /**
         * Возвращает цвет шрифта названия контакта в списке
         * @return Цвет шрифта
         */
        public int getPrimaryTextColor() { return mPrimaryTextColor; }
        /**
         * Возвращает цвет шрифта телефонного номера в списке
         * @return Цвет шрифта
         */
        public int getSecondaryTextColor() { return mSecondaryTextColor; }
        /**
         * Возвращает цвет шрифта даты и времени звонка (для истории) в списке
         * @return Цвет шрифта
         */
        public int getDateTextColor() { return mDateTextColor; }
    }

    /*
     *  Внутренние классы ViewHolder'ов для контактов и истории
     */

    private static class ContactViewHolder {
        public View delimiter;
        public ImageView photo;
        public TextView displayName;
        public TextView phone;
    }

    private static class HistoryViewHolder {
        public ImageView photo;
        public ImageView type;
        public TextView displayName;
        public TextView phone;
        public TextView count;
        public TextView date;
        public TextView time;
    }
}
