/*
 * Declares an empty class with no fields or methods.
 */
package com.calsatra.ipphone.detailactivity;

public class MyCardSettings {

}
