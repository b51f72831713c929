package com.norlelor.asset.advertising.data;

/**
 * The product a banner or an ad notification offers for the shopping list. Fields absent from
 * the JSON keep their defaults: null id and name, price 0 and quantity 0.
 */
public class AdProduct {

    private String mId;

    private String mName;

    private double mPrice;

    private int mQuantity;

    /**
     * @return the product id
     */
    public String getId()
    {
        return mId;
    }

    /**
     * @param id the product id to set
     */
    public void setId(String id)
    {
        mId = id;
    }

    /**
     * @return the product name
     */
    public String getName()
    {
        return mName;
    }

    /**
     * @param name the product name to set
     */
    public void setName(String name)
    {
        mName = name;
    }

    /**
     * @return the product price
     */
    public double getPrice()
    {
        return mPrice;
    }

    /**
     * @param price the product price to set
     */
    public void setPrice(double price)
    {
        mPrice = price;
    }

    /**
     * @return the product quantity
     */
    public int getQuantity()
    {
        return mQuantity;
    }

    /**
     * @param quantity the product quantity to set
     */
    public void setQuantity(int quantity)
    {
        mQuantity = quantity;
    }
}
