/*
 * Converts a Java object graph into a Gson JsonElement by reflection, with per-instance limits on
 * nesting depth, fields per object and elements per container. dumpJavaObjectUnsafe is the
 * dispatcher: boxed numbers, booleans, text, dates, arrays, collections, maps and ThreadLocals
 * become JSON directly, and anything else falls back to dumpBaseObject. That fallback walks the
 * non-static declared fields up the class hierarchy and recurses into each value. Only this field
 * descent raises the depth passed down; container contents are dumped at their container's depth.
 * A null result is left out of an object's fields but kept as JSON null inside arrays, collections
 * and maps.
 */
package com.dorrerio.ndutils.tool;

import com.dorrerio.commons.google.gson.JsonArray;
import com.dorrerio.commons.google.gson.JsonElement;
import com.dorrerio.commons.google.gson.JsonObject;
import com.dorrerio.commons.google.gson.JsonPrimitive;
import java.sql.Timestamp;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/*
 * Dumps Java objects into a JSON String, limited by nesting depth, field count and collection size.
 * */
public class CustomJsonSerializer {
  /**
   * Defaults used when a constructor does not set a limit; with depth 10 the top object is at
   * depth 0, and objects at depth 11 are no longer walked field by field.
   */
  public static final int MAX_DEPTH = 10;
  public static final int MAX_VAR_COUNT = 100;
  /**
   * This counts elements taken from each array, collection or map, not a nesting level.
   */
  public static final int MAX_COLLECTION_DEPTH = 100;
  public static final char[] EMPTY_CHAR_ARRAY = new char[0];
  /**
   * Objects of exactly these classes are never walked field by field, and fields declared by them
   * are skipped when a subclass is walked.
   */
  private final static Class[] primitiveClassesList = { Integer.class, Long.class, Double.class, Float.class,
                                                Character.class, Boolean.class, Byte.class, Short.class, String.class,
                                                ArrayList.class, LinkedList.class, CopyOnWriteArrayList.class,
                                                Vector.class, HashMap.class, ConcurrentHashMap.class, Hashtable.class,
                                                LinkedHashMap.class, TreeMap.class, WeakHashMap.class, Throwable.class,
                                                Date.class,Object.class,Enum.class,HashSet.class };

  private static final Set<Class> primitiveClasses = new HashSet<Class>(Arrays.asList(primitiveClassesList));

  
  public int depth = MAX_DEPTH;    // to set the depth of nesting objects to be dumpped
  public int varCount  = MAX_VAR_COUNT ; // to set Maximum number of variables to be printed
  private int collectionDepth = MAX_COLLECTION_DEPTH;   // maximum number of collection elements to dump

  public  int getVarCount()
  {
    return varCount;
  }
  
  public  void setVarCount(int varCount)
  {
    this.varCount = varCount;
  }

  public  int getDepth()
  {
    return depth;
  }
  
  public  void setDepth(int d)
  {
    this.depth = d;
  }

  /**
   * Only depth is given here; varCount and collectionDepth keep their defaults of 100.
   */
  public CustomJsonSerializer(int depth)
  {
    this.depth = depth;
  }
  
  public CustomJsonSerializer(int depth, int count)
  { 
    this(depth);
    this.varCount = count;
  }
   
  public CustomJsonSerializer(int depth, int count, int collectionDep)
  {
    this(depth,count);
    this.collectionDepth = collectionDep;
  }
  
  
  private static boolean isPrimitive( Class cls )
  {
    return primitiveClasses.contains(cls);
  }
  
  /**
   * Returns false only when changing accessibility throws, e.g. for a field in a module that is
   * not opened; the caller then leaves that field out.
   */
  private boolean setAccessible(Field field, boolean newState) {
    if( newState != field.isAccessible()) { 
        try { 
            field.setAccessible( newState);
        } catch( Throwable ex) { 
            return false;
        } 
    } 
    return true;
  }
  
  /**
   * Unboxes each Character; an empty array gives the shared EMPTY_CHAR_ARRAY and null gives null.
   */
  public static char[] toPrimitive(Character[] array) { 
    if( array == null) { return null; } 

    if( array.length == 0) { 
        return EMPTY_CHAR_ARRAY;
    } 

    char[] result = new char[array.length]; 
    for(int i = 0; i < array.length; i++) {
        result[i] =  array[i];
    } 
    return result; 
  }    
  
  /**
   * Starts at depth 0; exceptions from reflection or from the dumped objects' own methods reach
   * the caller.
   */
  public String toJson(Object obj) throws Exception
  {
    return dumpJavaObject(obj, 0).toString();
  }
  
  public JsonElement dumpJavaObject(Object object, int currentDepth) throws Exception
  {
    JsonElement jsonEle = null;

    jsonEle = dumpJavaObjectUnsafe(object, currentDepth);

    return jsonEle ;   
  }
  
  private JsonElement dumpJavaObjectUnsafe(Object object, int currentDepth)  throws Exception
  {
    JsonElement jsonEle = null;

    // The reflective dump is done for every object, but it is returned only when no type branch
    // below matches; for a String or Integer it is null because those classes are listed in
    // primitiveClasses.
    jsonEle = dumpBaseObject(object, currentDepth);
    
    if( null == object)
        return null;

    // primitive types:
    if( object instanceof Integer ||
        object instanceof Short   ||
        object instanceof Byte    ||
        object instanceof Boolean ) {

        // Short, Byte and Boolean are widened to Integer so one JsonPrimitive form covers them;
        // true becomes 1 and false becomes 0.
        if( object instanceof Short) { 
            object = (int)((Short)object).shortValue();
        }
        else if( object instanceof Byte) { 
            object = (int)((Byte)object).byteValue();
        }
        else if( object instanceof Boolean) {
            if( (Boolean)object) {
                // if the value is true, we store 1 for it.
                object = 1;
            } else {
                // if the value is false we store 0. (we could have binary representation rather than int).
                object = 0;
            } 
        }
        return new JsonPrimitive((Integer)object);

    } else if( object instanceof Long ) {       
      return  new JsonPrimitive((Long)object);

    } else if( object instanceof Double || 
               object instanceof Float ) {            

        if( object instanceof Double ) { 
          return  new JsonPrimitive((Double)object);
        }else{
          // A Float goes through BigDecimal of its exact binary value, so 0.1f is written as
          // 0.10000000149011612 rather than 0.1.
          return new JsonPrimitive(new BigDecimal((Float)object).doubleValue());
        }

    } else if( object instanceof String    ||
             object instanceof Character ||
             object instanceof char[]      ||
             object instanceof Character[]  ||
             (object instanceof List && 
              ! ((List)object).isEmpty() && 
              ((List)object).listIterator().next() instanceof Character)) {
         
        // A List counts as text only when its first element is a Character, e.g. ['h','i'] becomes
        // "hi"; other lists go on to the Collection branch.
        if( object instanceof String) {
            // do nothing.
        } else if( object instanceof char[]) { 
            object = new String((char[])object);
        } else if( object instanceof Character[]){
            object = new String(toPrimitive((Character[])object));
        } else if( object instanceof List){
            List<Character> ls = (List<Character>)object;
            StringBuilder sb = new StringBuilder();
            for( Character ch : ls) { 
                sb.append(ch);
            }
            object = sb.toString();
        } else { 
            // Only a Character reaches here, becoming a one-character string.
            object = object.toString();
        }
        String string = (String)object;
        return new  JsonPrimitive(string);
    } else if (object instanceof Date) {  
        // Dates are written in Timestamp text form.
        return new JsonPrimitive(new Timestamp(((Date)object).getTime()).toString());
    } else if( object.getClass().isArray() ) {
        // This test comes after char[] and Character[], so those become strings, while other
        // arrays, including int[], become JSON arrays of their boxed elements.
        return dumpArray( object, currentDepth);        
    } else if( object instanceof Collection) {
        return dumpCollection( (Collection)object, currentDepth);
    } else if( object instanceof Map) {
        return dumpMap( (Map)object, currentDepth);
    } else if( object instanceof ThreadLocal) {
        return dumpThreadLocal( (ThreadLocal)object, currentDepth);    
    }     
    // Any other object gets the reflective result, which is null for a bare Object and for objects
    // past the depth limit.
    return jsonEle;
  }
  
  private JsonElement dumpBaseObject(Object object, int currentDepth) throws Exception {
    // One budget covers the whole class hierarchy of this object, and only fields that give a
    // non-null element use it up.
    int fieldCount = varCount;
    JsonElement jsonEle = null;
    
    // Returning null here makes the parent leave the field out, which bounds recursion through
    // fields in deep or cyclic graphs.
    if( null == object || currentDepth > depth )
        return null;
    
    Class<?> cls = null;

    try {
        cls = object.getClass();
    } catch( Throwable e) {
        return null;
    }  

    if(isPrimitive(cls))
      return null;

    JsonObject jsonObj = new JsonObject();
    // Each pass handles one class's declared fields and then moves to the superclass; the loop
    // ends when the budget is spent or after Object, whose superclass is null.
    while( fieldCount > 0) {
        Field[] fields = cls.getDeclaredFields();
        int weightedChildrenDepth = currentDepth + 1;
        for( Field field : fields) { 

            // Fields declared by listed classes such as Throwable or HashMap are skipped, so a
            // custom exception contributes only the fields its own classes declare.
            if(primitiveClasses.contains(field.getDeclaringClass())){
              continue;
            }

            if(Modifier.isStatic(field.getModifiers())){
              continue;
            }
            
            // Matches only a field named exactly "$outer".
            if(field.getName().equals("$outer"))//avoiding reference to the enclosing class
            {
              continue;
            }

            jsonEle = null;
            if( setAccessible(field, true)) {
                // Field values go one level deeper, so a field of the top object is dumped at
                // depth 1.
                jsonEle =  dumpJavaObject( field.get(object), weightedChildrenDepth);
            }
            
            // jsonEle is reset per field. If setAccessible fails, this field is left out.
            if(null != jsonEle) {
              --fieldCount;
              jsonObj.add(field.getName(),jsonEle);
            }
            
            if( fieldCount <= 0)
              break;
        }
        
        // done with current class restore to parent class
        cls = cls.getSuperclass();
        if( null == cls) {
          //   break out
          break;
        }
    }
    return jsonObj;
  }
  
  private JsonElement dumpArray( Object collection, int currentDepth) throws Exception {
    JsonArray jArray = new JsonArray();  
    JsonElement jElement = null;
    
    int len = Array.getLength( collection);
    // Example: with the default limit of 100, a 250-element array yields its first 100 elements.
    int itrLen = len < collectionDepth ? len : collectionDepth ;

    if(len <=0)
     return jArray;

    for( int i = 0; i < itrLen; i++ ) { 
        // Elements stay at the array's depth; a null result is stored by Gson's JsonArray as JSON
        // null.
        jElement = dumpJavaObject(Array.get(collection, i), currentDepth);
        jArray.add(jElement);
    }
    return jArray;
  }
  
  private JsonElement dumpCollection( Collection collection, int currentDepth) throws Exception {
    JsonArray jArray = new JsonArray();
    JsonElement jElement = null;
    
    int count = 0;
    Iterator it = collection.iterator();
    while( it.hasNext()) { 
        ++count;
        jElement = dumpJavaObject(it.next(), currentDepth);
        jArray.add(jElement);
        // The limit is checked after adding, so a limit of 0 or less still keeps the first
        // element, while dumpArray keeps none.
        if( count >= collectionDepth) {
            break;
        }
    }
    return jArray;
  }

  private JsonElement dumpMap( Map collection, int currentDepth) throws Exception {  
    JsonObject jObj = new JsonObject();
    String key = null;
    JsonElement value = null;

    int count = 0;
    Iterator<Map.Entry> it = collection.entrySet().iterator();
    while( it.hasNext()) { 
        ++count;
        
        Map.Entry entry = it.next();
        // Keys become text through String.valueOf, so a null key becomes "null", and keys with the
        // same text collapse into one entry with the later value, though each still counts toward
        // the limit.
        key =String.valueOf(entry.getKey());
        
        value = dumpJavaObject( entry.getValue(), currentDepth);
        
        jObj.add(key,value) ;

       
        if( count >= collectionDepth) {
            break;
        }
    }
    return jObj;
  }

  private JsonElement dumpThreadLocal( ThreadLocal threadLocal, int currentDepth) throws Exception {      
      
      // get() reads the value for the thread doing the dump and may create it through the
      // ThreadLocal's initialValue; the value is dumped at the same depth.
      Object value = threadLocal.get();
      return dumpJavaObjectUnsafe(value, currentDepth);
  }
  

}
