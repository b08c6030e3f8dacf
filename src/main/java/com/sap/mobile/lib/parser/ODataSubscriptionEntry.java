/*
 * Subscription record built on an OData entry. It stores delivery address, collection, filter and
 * select as named property values, and sets title and author through the inherited entry setters.
 */
package com.sap.mobile.lib.parser;

public class ODataSubscriptionEntry extends ODataEntry implements IODataSubscriptionEntry
{

   public ODataSubscriptionEntry()
   {
      super();
   }

   public ODataSubscriptionEntry(final String deliveryAddress, final String collection)
   {
      // Delegates with filter, select, title and author all null, so only the address and the
      // collection get set.
      this(deliveryAddress, collection, null, null, null, null);
   }

   /**
    * Applies only the non-null arguments, because each setter rejects null. Passing null therefore
    * skips that field instead of throwing.
    */
   public ODataSubscriptionEntry(final String deliveryAddress, final String collection, final String filter,
      final String select, final String title, final String author)
   {
      super();

      if (deliveryAddress != null)
      {
         setDeliveryAddress(deliveryAddress);
      }
      if (collection != null)
      {
         setCollection(collection);
      }
      if (filter != null)
      {
         setFilter(filter);
      }
      if (select != null)
      {
         setSelect(select);
      }
      if (title != null)
      {
         setTitle(title);
      }
      if (author != null)
      {
         setAuthorName(author);
      }
   }

   /**
    * Creates a ODataSubscriptionEntry from prefilled routes and values.
    */
   protected ODataSubscriptionEntry(final int[] routes, final String[] values)
   {
      super(routes, values);
   }

   public ODataSubscriptionEntry(final ParserDocument document)
   {
      super(document);
   }

   /**
    * Each getter and its setter share the same property key, here deliveryAddress. Renaming one
    * side alone breaks the round trip between them.
    */
   public String getDeliveryAddress()
   {
      return getPropertyValue("deliveryAddress");
   }

   /**
    * Rejects null, so a field can only be absent by never being set.
    */
   public void setDeliveryAddress(final String deliveryAddress)
   {
      if (deliveryAddress == null)
      {
         throw new IllegalArgumentException("Argument 'deliveryAddress' must not be null");
      }
      putPropertyValue("deliveryAddress", deliveryAddress);
   }

   public String getCollection()
   {
      return getPropertyValue("collection");
   }

   public void setCollection(final String collection)
   {
      if (collection == null)
      {
         throw new IllegalArgumentException("Argument 'collection' must not be null");
      }
      putPropertyValue("collection", collection);
   }

   public String getFilter()
   {
      return getPropertyValue("filter");
   }

   /**
    * Stores the string unchanged under the filter key; it is not parsed or checked here.
    */
   public void setFilter(final String filterString)
   {
      if (filterString == null)
      {
         throw new IllegalArgumentException("Argument 'filterString' must not be null");
      }
      putPropertyValue("filter", filterString);
   }

   public String getSelect()
   {
      return getPropertyValue("select");
   }

   /**
    * Stores the string unchanged under the select key; it is not parsed or checked here.
    */
   public void setSelect(final String selectString)
   {
      if (selectString == null)
      {
         throw new IllegalArgumentException("Argument 'selectString' must not be null");
      }
      putPropertyValue("select", selectString);
   }
}
