/*
 * Renders settings entries as rows showing a name and an optional sub-name, both in the condensed
 * typeface.
 */
package com.calsatra.ipphone.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import calsatra.ipphone.sipua.R;

import java.util.List;

/*
 * Класс адаптер для списка переключений настроок.
 */
public class MyAdapterSettingsItem extends ArrayAdapter<SettingsItem> {
	/**
	 * settingsItem is the adapter's backing list, so positions index it directly; layoutResID is
	 * stored, but getView always inflates item_settings.
	 */
	List<SettingsItem> settingsItem;
	int layoutResID;
	Context context;

	/*
	 * Конструктор класса 
	 */
	public MyAdapterSettingsItem(Context context, int layoutResourceID,
			List<SettingsItem> settingsItem) {
		super(context, layoutResourceID, settingsItem); //Вызываем конструктор суперкласса
		this.settingsItem = settingsItem;
		this.context = context;
		layoutResID = layoutResourceID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//Показываем на экране то, что будет возвращается методом getView.
		LayoutInflater inflater;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.item_settings, parent, false);


		// The typeface is created from assets again on every getView call and applied to both text
		// views.
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),"RobotoCondRegular.ttf");

		//Получаем элементы экрана для заполнения данными
		TextView tvItemName = (TextView) rowView.findViewById(R.id.tvItemName);
		TextView tvItemSubName = (TextView) rowView.findViewById(R.id.tvItemSubName);
		tvItemName.setTypeface(typeface);
		tvItemSubName.setTypeface(typeface);

		tvItemName.setText(settingsItem.get(position).getItemName());// Выставляем имя
		// The sub-name view is made visible and filled only when getItemSubName is non-null; with
		// null it keeps whatever visibility the layout gives it, while an empty string still
		// counts as present and shows an empty line.
		if (settingsItem.get(position).getItemSubName() != null){
			tvItemSubName.setVisibility(View.VISIBLE);
			tvItemSubName.setText(settingsItem.get(position).getItemSubName());// Выставляем описание
		}
		
		return rowView;
	}

}
