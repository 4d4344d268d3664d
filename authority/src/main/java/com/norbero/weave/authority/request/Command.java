package com.norbero.weave.authority.request;

/**
 * A Command represents a single Authority request written to the database.
 */
public class Command
{
   /**
    * Each constant's code is the integer value stored in the fnc_typ column when a request is
    * written.
    */
   public enum FunctionType
   {
      UNKNOWN(0), DISPLAY(1), NEIGHBOUR(2), LETTER(3), LINK(4);
      
      private final int code;
      
      private FunctionType(int code)
      {
         this.code = code;
      }
      
      public int getCode()
      {
         return code;
      }
      
      /**
       * Maps a stored fnc_typ value back to a constant. Any value without a case, including 0 and
       * negatives, becomes UNKNOWN, so reading never throws on unexpected data.
       */
      public static FunctionType valueOf(int code)
      {
         switch (code)
         {
         case 1 : return DISPLAY;
         case 2 : return NEIGHBOUR;
         case 3 : return LETTER;
         case 4 : return LINK;
         default: return UNKNOWN;
         }
      }
   }
   
   /**
    * Each constant's code is the integer value stored in the pcl_typ column.
    */
   public enum ParcelType
   {
      UNKNOWN(0), SUBJECT(1), NEIGHBOUR(2);
      
      private final int code;
      
      private ParcelType(int code)
      {
         this.code = code;
      }
      
      public int getCode()
      {
         return code;
      }
      
      /**
       * Maps a stored pcl_typ value back to a constant. Any value other than 1 or 2 becomes
       * UNKNOWN instead of failing.
       */
      public static ParcelType valueOf(int code)
      {
         switch (code)
         {
         case 1 : return SUBJECT;
         case 2 : return NEIGHBOUR;
         default: return UNKNOWN;
         }
      }
   }

   private final FunctionType functionType;
   private final String moduleReference;
   private final String formattedAccount;
   private final ParcelType parcelType;
   private final Object parcelIdentifier;
   private final int sequenceNumber;
   private final String externalCode;
   
   /**
    * Creates a request with no external code, so getExternalCode returns null and the row is
    * written with a SQL NULL ext_typ.
    */
   public Command(FunctionType functionType, String moduleReference, String formattedAccount, ParcelType parcelType, Object parcelIdentifier, int sequenceNumber)
   {
      this(functionType, moduleReference, formattedAccount, parcelType, parcelIdentifier, sequenceNumber, null);
   }
   
   /**
    * Every field is final, so a Command cannot change after it is built. externalCode may be null.
    */
   public Command(FunctionType functionType, String moduleReference, String formattedAccount, ParcelType parcelType, Object parcelIdentifier, int sequenceNumber, String externalCode)
   {
      this.functionType = functionType;
      this.moduleReference = moduleReference;
      this.formattedAccount = formattedAccount;
      this.parcelType = parcelType;
      this.parcelIdentifier = parcelIdentifier;
      this.sequenceNumber = sequenceNumber;
      this.externalCode =  externalCode;
   }
   
   /**
    * 
    * @return Returns the function type for this request.
    */
   public FunctionType getFunctionType()
   {
      return functionType;
   }
      
   /**
    * 
    * @return Returns the module reference associated with the request.
    */
   public String getModuleReference()
   {
      return moduleReference;
   }
   
   /**
    * 
    * @return Returns the formatted account.
    */
   public String getFormattedAccount()
   {
      return formattedAccount;
   }
   
   /**
    * 
    * @return Returns the type of parcel associated with this request.
    */
   public ParcelType getParcelType()
   {
      return parcelType;
   }
   
   /**
    * @return Returns the identifier of the parcel being requested against.
    */
   public Object getParcelIdentifier()
   {
      return parcelIdentifier;
   }
   
   /**
    * @return Returns the sequence number if applicable.
    */
   public int getSequenceNumber()
   {
      return sequenceNumber;
   }
   
   /**
    * 
    * @return Returns an external code associate with this request, if applicable and null if not.
    */
   public String getExternalCode()
   {
      return externalCode;
   }   
}
