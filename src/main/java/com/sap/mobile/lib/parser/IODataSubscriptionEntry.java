/*
 * Adds four string properties to an entry, each as a getter and setter pair; the filter and select
 * are held as plain strings.
 */
package com.sap.mobile.lib.parser;

/**
 * Interface representing a subscription entry: the delivery address and the collection, filter and
 * select of the subscription.
 *
 */
public interface IODataSubscriptionEntry extends IODataEntry {

    public String getDeliveryAddress();

    public void setDeliveryAddress(String deliveryAddress);

    public String getCollection();

    public void setCollection(String collection);

    public String getFilter();

    public void setFilter(String filterString);

    public String getSelect();

    public void setSelect(String selectString);

}
