/*
 * Evaluates one step of an integration point expression by reflection: it either calls a public
 * method described by a string such as "name(type,type)" or reads a field of the current object.
 * The step's value is written into the expression with setResult. The method returns a clone of
 * the chained next expression, or null when the chain ends or the step fails. Method parameters
 * are resolved from the intercepted method's objects, from earlier operation results, or taken as
 * literal strings.
 */
package com.dorrerio.ndutils.generic;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

public class TransformManager {
    
     /**
      * "upon" is compared ignoring case. Any other value returns null and ends the chain, and a
      * null upon throws inside the try, is logged and also returns null.
      */
     public static GenericIntegrationPoints.Expression executeExpression(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {
        GenericIntegrationPoints.Expression resExp = null;
        if (NDSys.bciTraceLevel > 2) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "At executeExpression, for : " + exp.getValue());
        }
        try {
            if (exp.getUpon().equalsIgnoreCase("method")) {
                resExp = invokeMethod(obj, exp, results, objList);
            } else if (exp.getUpon().equalsIgnoreCase("field")) {
                resExp = getField(obj, exp);
            }

        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "TransformManager", "executeExpression", "Exception occured while executing expression for : . " + exp.getValue(), e);
            }
        }
        return resExp;
    }

    public static GenericIntegrationPoints.Expression invokeMethod(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {

        Object resultObj = null;
        GenericIntegrationPoints.Expression expToret = null;
        try {
            if (NDSys.bciTraceLevel > 2) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "At invokeMethod, for : " + exp.getValue());
            }
            String methodName = getMethodName(exp.getValue());
            Class[] paramtrArr = getParameterArray(exp.getValue());      // get paramter array
            // getMethod finds only public methods, including inherited ones, whose parameter types
            // match the parsed signature exactly.
            Method method = obj.getClass().getMethod(methodName, paramtrArr);
            method.setAccessible(true);
            // The empty array is the default argument list for a no-argument call. If the
            // signature declares parameters but the expression has none, invoke throws, the error
            // is logged and the method returns null.
            Object paramtrVal[] = new Class[0];

            if (null != exp.getParams()) {
                paramtrVal = getParameterValues(exp.getParams(), results, objList); //get paramter value array
            }
            resultObj = method.invoke(obj, paramtrVal);  // to get return value
            exp.setResult(resultObj);
            // The result is recorded before checking for a chained expression, so the caller can
            // still read it when null is returned here.
            if (null == exp.getExpression()) {  // no chained expression
                return null;
            }
            // The next expression is cloned so that its own setResult does not write into the
            // configured chain.
            expToret = exp.getExpression().clone();
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "TransformManager", "invokeMethod", "Exception occured while invoking method  " + exp.getValue(), e);
            }
        }
        return expToret;
    }

    public static GenericIntegrationPoints.Expression getField(Object obj, GenericIntegrationPoints.Expression exp) {

        Object resultObj = null;
        GenericIntegrationPoints.Expression expToret = null;
        try {

            if (NDSys.bciTraceLevel > 2) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "At getField, for : " + exp.getValue());
            }
            String fieldName = exp.getValue();
            // getDeclaredField searches only the runtime class itself, so a field declared in a
            // superclass is not found and the step returns null.
            Field field = obj.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            resultObj = field.get(obj);
            exp.setResult(resultObj);
            if (null == exp.getExpression()) {
                return null;
            }
            expToret = exp.getExpression().clone();
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "TransformManager", "getField", "Exception occured while getting field " + exp.getValue(), e);
            }
        }
        return expToret;
    }

    /**
     * Example: "getValue(java.lang.String)" gives "getValue", and a value without "(" is returned
     * unchanged.
     */
    public static String getMethodName(String mName) {
        if (mName.indexOf("(") == -1) {
            return mName;
        }
        return mName.substring(0, mName.indexOf("("));
    }

    /**
     * A numeric parameter is always treated as a reference, so a literal number cannot be passed
     * as a string. Only non-numeric text is passed through as a String.
     */
    private static Object[] getParameterValues(String[] params, WeakHashMap<Integer, Object> results, Object[] objList) {

        int len = params.length;
        Object obj[] = new Object[len];
        for (int i = 0; i < len; i++) {
                try {
                    int index = Integer.parseInt(params[i]);
                    // Example: "1" takes objList[1], "15" takes the result of the operation with
                    // id 15, and "abc" stays the String "abc".
                    if (index < 10) {          //  for Arguments of fqm
                        obj[i] = objList[index];       // obj at start of integration point
                    } else {
                        obj[i] = results.get(index);     // result of an earlier operation, by its id
                    }
                } catch (NumberFormatException e) {
                    obj[i] = params[i];
                }
        }

        return obj;
    }

    /**
     * Example: "m(int,java.lang.String)" gives the class array [int.class, String.class]. "m()"
     * splits into one empty string and yields an empty array.
     */
    private static Class[] getParameterArray(String desc) {
        if (desc.indexOf("(") == -1 && desc.indexOf(")") == -1) {
            return new Class[0];
        }
        desc = desc.substring(desc.indexOf("(") + 1, desc.indexOf(")"));
        String[] fields = desc.trim().split(",");
        int len = fields.length;
        if (len == 0 || fields[0].equals("")) {
            return new Class[0];
        }
        Class ptypes[] = new Class[len];

        for (int i = 0; i < len; i++) {
            ptypes[i] = getClass(fields[i]);      //  to get class from type(String, int,...)
        }
        return ptypes;
    }

    /**
     * Primitive type names are matched ignoring case. Any other name goes to Class.forName exactly
     * as given, and an unknown class is logged and yields null.
     */
    public static Class getClass(String className) {
        try {
            Class c;
            // Primitive names map to primitive classes.
            switch (className.toUpperCase()) {
                case "INT":
                    return int.class;

                case "LONG":
                    return long.class;

                case "BOOLEAN":
                    return boolean.class;

                case "CHAR":
                    return char.class;

                case "BYTE":
                    return byte.class;

                case "SHORT":
                    return short.class;

                case "FLOAT":
                    return float.class;

                case "DOUBLE":
                    return double.class;

                default:
                    c = Class.forName(className);
                    return c;
            }
        } catch (ClassNotFoundException e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "TransformManager", "getClass", "Exception occured while getting class ", e);
            }
            return null;
        }

    }
    
}
