package utils.log;

public class Assert {

   /** 
    * Asserts argument x is true, otherwise logs the error 
    * and throws a java.lang.Error 
    */ 
   public static final void isTrue(boolean x, String message, Object source) throws Error {
   if(!x) {
      // Logging before throwing records the failure, even when a caller later catches the Error.
      Log.error(message, source);
      throw new Error("Assert.isTrue failed: " + message);
   }
   }

   /** 
    * Asserts argument x is true, otherwise logs the error 
    * and throws a java.lang.Error 
    */ 
   public static final void assert_(boolean x, String message, Object source) throws Error {
   // The underscore avoids the reserved word assert; behaviour is identical to isTrue.
   isTrue(x, message, source);
   }

   /** 
    * Asserts argument x is false, otherwise logs the error 
    * and throws a java.lang.Error 
    */ 
   public static final void isFalse(boolean x, String message, Object source) throws Error {
   if(x) {
      Log.error(message, source);
      throw new Error("Assert.isFalse failed: " + message);
   }
   }
}
