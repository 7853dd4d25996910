/*
 * Answers ASM's ClassWriter when it asks for the common superclass of two types during frame
 * computation. Both types are loaded through ClassInfo, using the class loader given at
 * construction or, when none was given, an anonymous ClassLoader. If either type cannot be
 * resolved, the remove-safety-net mode from NDSettings decides the outcome: fall back to
 * java/lang/Object, use a configured pair from NDClassTypeConfig.UnknownClassTypeSet, or fail with
 * a RuntimeException. Any other exception during the search is logged and answered with
 * java/lang/Object.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDClassTypeConfig;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSettings;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;
import com.dorrerio.org.objectweb.asm.ClassReader;
import com.dorrerio.org.objectweb.asm.ClassWriter;

import java.util.Iterator;

/**
 * NDClassWriter
 * 
 * 
 */
public class NDClassWriter extends ClassWriter 
{

   /**
    * When true, an unresolved pair that is not listed in mode 2 falls back to java/lang/Object
    * instead of throwing.
    */
   boolean isEntrypointClass = false;
   String className="";
   ClassLoader loader;
   /**
    * This constructor leaves loader null and isEntrypointClass false, so lookups use the anonymous
    * loader, and in mode 2 an unresolved pair that is not listed throws.
    */
   public NDClassWriter(ClassReader classReader, int flags) 
   {
      super(classReader, flags);
   }

   
   public NDClassWriter(ClassLoader loader,int flags, boolean isEntrypointClass, String className) 
   {
    
      super(flags);
      this.isEntrypointClass = isEntrypointClass;
      this.className = className;
      this.loader = loader;
   }


   @Override
   protected String getCommonSuperClass(final String type1, final String type2) 
   {
     
     // Holds the exception thrown on purpose for unresolved types; the outer catch compares
     // against it by identity, so this one escapes while any other failure becomes
     // java/lang/Object.
     RuntimeException unresolved = null;
     try
     {
      ClassInfo c = null, d = null;
      ClassLoader loader = null;
      try
      {
        if (this.loader != null)
        {
          loader = this.loader;
        } 
        else
        {
          // The anonymous loader overrides nothing, so its parent is the system class loader and
          // only types visible from there resolve.
          loader = new ClassLoader() {};
        }
      }
      catch (Exception e) {
      }
      try {
        c = new ClassInfo(type1, loader);
        d = new ClassInfo(type2, loader);
      } catch (Throwable e) {
        // Mode 1 always answers java/lang/Object, mode 2 tries the configured pairs, and any other
        // value throws.
        switch(NDSettings.ndBCISettings.getRemoveSafetyNetMode())
        {
          case 1:
            return "java/lang/Object";
          
          case 2:
            if( NDSys.getEnableBCIErrorlog() > 0)
                NDListener.logBCIError(Server.TestRunIDValue, "", "Not found these types: ","ND --> getCommonSuperClass |  "
                +"classname : " + className+ "   type1 : "+ type1+" type2 : "+type2 +" classloaded for type 1 : "+c
                      +"  classloaded for type 2 :"+d );
            int size = NDClassTypeConfig.UnknownClassTypeSet.size();
            if (size > 0) {
              try
              {
                Iterator itr = NDClassTypeConfig.UnknownClassTypeSet.iterator();
                while(itr.hasNext())
                {
                  NDClassTypeConfig.UnknownClassType unknownClassType = (NDClassTypeConfig.UnknownClassType)itr.next();
                  String class_Type1=unknownClassType.getClass_Type1();
                  String class_Type2=unknownClassType.getClass_Type2();
                  // The match is exact and ordered: an entry for (a/A, b/B) answers type1 a/A with
                  // type2 b/B, but not the reversed request.
                  if(type1.equals(class_Type1) && type2.equals(class_Type2))
                  {
                    return unknownClassType.getSuper_Class();
                  }
                }
  
  
              } catch (Exception ex)
              {
                NDListener.logBCIError(Server.TestRunIDValue, "", "", "Exception while common"
                      +" superclass from UnknownClassTypeSet ", ex);
                
              } 
            }
            // Non-entrypoint classes get a RuntimeException, which the outer catch recognises
            // through unresolved and rethrows.
            if(isEntrypointClass)
              return "java/lang/Object";
            else
              throw unresolved = new RuntimeException(e);
            
            
          default:
             throw unresolved = new RuntimeException(e);
        }
      }
      // If type1 is an ancestor of type2, type1 is the answer, and likewise the reverse; if either
      // is an interface the answer is Object; otherwise type1's superclass chain is climbed until
      // a class assignable from type2 is reached.
      if (c.isAssignableFrom(d)) 
      {
         return type1;
      }
      if (d.isAssignableFrom(c)) 
      {
         return type2;
      }
      if (c.isInterface() || d.isInterface()) 
      {
         return "java/lang/Object";
      } 
      else 
      {
         do 
         {
            c = c.getSuperclass();
         } 
         while (!c.isAssignableFrom(d));
         return c.getType().getInternalName();
      }
      
     }
     catch (Exception e) 
     {
       if (e == unresolved)
         throw unresolved;
       if( NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDClassWriter", "getCommonSuperClass", "Error in getting super Type ", e);
        // Any failure other than the deliberate unresolved exception ends in java/lang/Object
        // after optional logging.
        return "java/lang/Object";
     }
   }
}
