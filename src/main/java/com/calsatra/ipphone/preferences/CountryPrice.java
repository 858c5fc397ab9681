/*
 * Value holder for one country's tariff entry: an id and name fixed at construction, plus mobile
 * and landline prices assigned later through setters, all kept as strings.
 */
package com.calsatra.ipphone.preferences;

public class CountryPrice
{
    private String mId = "";
    private String mName = "";
    /**
     * The prices read as empty strings until their setters run, so callers see "" rather than null
     * for an unpriced country.
     */
    private String mPriceMobile = "";
    private String mPriceLandline = "";
    
    public CountryPrice(String id, String name)
    {
        mId = id;
        mName = name;
    }

    public void setPriceMobile(String priceMobile)
    {
        mPriceMobile = priceMobile;
    }
    
    public void setPriceLandline(String priceLandline)
    {
        mPriceLandline = priceLandline;
    }
    

    public String getId() { return mId; }

    public String getName() { return mName; }

    public String getPriceMobile() { return mPriceMobile; }

    public String getPriceLandline() { return mPriceLandline; }
}
