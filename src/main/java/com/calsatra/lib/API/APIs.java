package com.calsatra.lib.API;

/**
 * Integer request codes grouped by area, with the tens digit marking the group: 1x user, 2x
 * tariffs, 3x SMS, 4x forwards and 6x dialer. Codes must stay distinct, because each one
 * identifies exactly one request.
 */
public class APIs {
	//----------------------------------------------
	//Пользователь
	//----------------------------------------------
	//Данные пользователя
	public static final int USERINFO = 1;
	//Фотография пользователя
	public static final int USERIMG = 2;
	//Номера пользователя
	public static final int ACC_NUMS = 3;
	//первый старт, обработка базовых данных
	public static final int FIRST_START = 12;
	/**
	 * Ппроверка на регистрацию 
	 */
	public static final int REGISTER = 11;
	
	//----------------------------------------------
	//Тарифы	
	//----------------------------------------------
	//Тарифный план
	public static final int TARIFF = 21;
	//Переключение Тарифный план
	public static final int SWITCH_TARIFF = 22;
	//Список тарифных планов
	public static final int LIST_TARIFFS = 23;
	//Список расценок
	public static final int LIST_PRICES = 24;
	//Активный тарифный план
	public static final int ACTIVE_TARIFF_PLAN = 25;
	
	//----------------------------------------------
	//СМС	
	//----------------------------------------------
	//СМС у пользователя
	public static final int SMS_SEND = 31;
	//статус СМС
	public static final int SMS_STATUS = 32;
	//отправитель СМС
	public static final int SMS_SENDER = 33;

	//----------------------------------------------
	//форварды
	//----------------------------------------------
	//форвад на email
	public static final int FWD_TO_EMAIL = 42;

	//----------------------------------------------
	//звонилка
	//----------------------------------------------
	//открывать звонилку
	public static final int SESSION_OPEN = 60;
	//закрывать звонилку
	public static final int SESSION_TOUCH = 61;
	
}
