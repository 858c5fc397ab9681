/*
 * Shows a list of Friend objects as rows that display only each friend's name in the condensed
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
 * Класс адаптер для списка избранное.
 */
public class MyAdapterFriends extends ArrayAdapter<Friend> {
	/**
	 * listFriends is the same list handed to ArrayAdapter, so the position passed to getView
	 * indexes it directly; layoutResID is stored, but getView always inflates item_lv_friend.
	 */
	List<Friend> listFriends;
	int layoutResID;
	Context context;

	/*
	 * Конструктор класса
	 */
	public MyAdapterFriends(Context context, int layoutResourceID,
			List<Friend> listFriends) {
		super(context, layoutResourceID, listFriends); //Вызываем конструктор суперкласса
		this.listFriends = listFriends;
		this.context = context;
		layoutResID = layoutResourceID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.item_lv_friend, parent, false);

		// The typeface is created from assets again on every getView call.
		Typeface typeface = Typeface.createFromAsset(getContext().getAssets(),"RobotoCondRegular.ttf");

		//Получаем элементы экрана для заполнения данными
		TextView tvItemName = (TextView) rowView.findViewById(R.id.tvFriendName);
		tvItemName.setTypeface(typeface);
		tvItemName.setText(listFriends.get(position).getName()); // Выставляем имя

		return rowView;
	}
}
