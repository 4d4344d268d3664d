package com.norbero.weave.authority.request;

/**
 * A letter that Authority can send, as listed by the letter queries. Letters sort by
 * description, then by type.
 */
public class Letter implements Comparable<Letter>
{
   private final String type;
   private final String description;

   public Letter(String type, String description)
   {
      this.type = type;
      this.description = description;
   }

   /**
    * @return the letter type that Authority knows the letter by
    */
   public String getType()
   {
      return type;
   }

   /**
    * @return the description shown to the user
    */
   public String getDescription()
   {
      return description;
   }

   @Override
   public int compareTo(Letter other)
   {
      // Case-sensitive String order, so "Zoning" sorts before "appeal". A null description or type
      // in either letter throws NullPointerException.
      int order = description.compareTo(other.description);
      return order != 0 ? order : type.compareTo(other.type);
   }
}
