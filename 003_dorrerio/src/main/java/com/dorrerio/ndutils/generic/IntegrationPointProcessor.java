/*
 * Executes the operations configured for an instrumented method when it is entered or exited.
 * methodEntryProcessor and methodExitProcessor look up the integration point by the method string
 * and pass the entry or exit operation list to traveseAndInvokeOperation. Each operation picks a
 * target object, walks its chain of expressions through TransformManager.executeExpression, and
 * stores the final value under the operation's id. Later operations in the same list can use that
 * value as a parameter. The map of results lives only for one call of traveseAndInvokeOperation,
 * so entry and exit operations cannot see each other's results.
 */
package com.dorrerio.ndutils.generic;

import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.util.List;
import java.util.WeakHashMap;

public class IntegrationPointProcessor {

    /**
     * Operation names are matched by upper-casing them, so "getHost" selects GETHOST. DEFAULT is
     * the value that routes to a generic expression walk on the chosen target.
     */
    enum OperationType {
        GETHOST, GETPORT, GETURL, SETHEADER, GETREQNETDEL, GETRESPNETDEL, GETSTATUSCODE, GETSCHEME, GENERATEBACKEND, INVOKENDSYSAPI, INVOKENDSYSEXAPI, GETTIMEINNANO, GETTIMEINMILLIS, DEFAULT
    }

    /**
     * obj is the array that an operation's index, and any numeric parameter below 10, select from.
     * fqc must equal a key of genericIntegrationDataMap exactly, or nothing runs.
     */
    public static void methodEntryProcessor(Object[] obj, String fqc) {
        if (NDSys.bciTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "methodEntryProcessor called, Size of the object array is : " + obj.length + " Class Name : " + fqc);
        }
        try {
            GenericIntegrationPoints integrationpoint = GenericCalloutProcessor.genericIntegrationDataMap.get(fqc);
            if (null == integrationpoint) {
                return;
            }
            // A point configured without an entry section does nothing on entry.
            GenericIntegrationPoints.Entry atEntry = integrationpoint.getEntry();
            if (null == atEntry) {
                return;
            }
            List<GenericIntegrationPoints.Operation> oprList = atEntry.getOperations();
            traveseAndInvokeOperation(obj, oprList);
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "IntegrationPointProcessor", "methodEntryProcessor", "Exception occured while handling method at the entry. ", e);
            }
        }
    }

    /**
     * Mirror of methodEntryProcessor, but it runs the point's exit operations.
     */
    public static void methodExitProcessor(Object[] obj, String fqc) {
        if (NDSys.bciTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "At methodExitProcessor, Size of the object array is : " + obj.length + " Class Name : " + fqc);
        }
        try {
            GenericIntegrationPoints integrationpoint = GenericCalloutProcessor.genericIntegrationDataMap.get(fqc);
            if (null == integrationpoint) {
                return;
            }
            GenericIntegrationPoints.Exit atExit = integrationpoint.getExit();
            if (null == atExit) {
                return;
            }
            List<GenericIntegrationPoints.Operation> oprList = atExit.getOperations();
            traveseAndInvokeOperation(obj, oprList);
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "IntegrationPointProcessor", "methodExitProcessor", "Exception occured while handling method at the exit. ", e);
            }
        }
    }

    /**
     * Runs the operations in list order. An exception that escapes one operation, such as an
     * unknown name, a missing expression or an index out of range, is caught outside the loop and
     * skips every remaining operation.
     */
    public static void traveseAndInvokeOperation(Object[] objList, List<GenericIntegrationPoints.Operation> listOfOperation) {
        if (NDSys.bciTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "At traveseAndInvokeOperation, Size of Operation list is : " + listOfOperation.size());
        }
        // Per-call store of operation results keyed by operation id. Expression parameters of 10
        // or more read from it.
        WeakHashMap<Integer, Object> results = new WeakHashMap<Integer, Object>();
        String operationName = "";
        // obj is declared outside the loop and never reset. An operation with neither a class name
        // nor a non-negative index therefore runs on the previous operation's target, or on null
        // for the first operation.
        Object obj = null, ndsysObj = null, ndsysexObj = null;
        try {
            // instances used as targets of the NDSys / NDSysEx operations
            Class c = Class.forName("com.dorrerio.ndutils.NDSys");
            // Both instances are created through no-arg constructors on every call. If this fails,
            // they stay null and the failure is logged, but the operations still run, so the
            // NDSys-targeted operations get a null target.
            ndsysObj = c.newInstance();
            Class d = Class.forName("com.dorrerio.ndutils.NDSysEx");
            ndsysexObj = d.newInstance();
        } catch (Exception e1) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "IntegrationPointProcessor", "traveseAndInvokeOperation", "Exception occured while getting ndsys obj.", e1);
            }
        }
        try {
            for (GenericIntegrationPoints.Operation operation : listOfOperation) {
                operationName = operation.getName();
                if (operation.getClassName() != null) {
                    try {
                        // The named class is instantiated through its no-arg constructor to serve
                        // as the target. A failure is logged and leaves obj unchanged.
                        Class c = Class.forName(operation.getClassName());
                        obj = c.newInstance();
                    } catch (Exception e1) {
                        if (NDSys.getEnableBCIErrorlog() > 0) {
                            NDListener.logBCIError(Server.TestRunIDValue, "IntegrationPointProcessor", "traveseAndInvokeOperation", "Exception occured while getting ndsys obj.", e1);
                        }
                    }
                }
                int oprIndex = operation.getIndex();
                // A non-negative index overrides any instance made from the class name. For
                // example, index 0 makes objList[0] the target.
                if (oprIndex >= 0) {
                    obj = objList[oprIndex];
                }
                GenericIntegrationPoints.Expression original_exp = operation.getExpression();
                // The walk runs on a clone, so results are written to the copy rather than to the
                // expression stored in the shared map. A null expression throws here, which also
                // applies to the time operations that ignore it.
                GenericIntegrationPoints.Expression exp = original_exp.clone();
                if (NDSys.bciTraceLevel > 3) {
                    NDListener.logBCITrace(Server.TestRunIDValue, "", "", "traveseAndInvokeOperation called...... Current Operation : " + operationName);
                }

                Object res;
                // valueOf throws IllegalArgumentException for a name that is not an OperationType,
                // and a null name throws NullPointerException. Either one ends the whole list.
                switch (OperationType.valueOf(operationName.toUpperCase())) {
                    case GETURL:
                        res = operationGetUrl(obj, exp, results, objList);
                        break;
                    case GETHOST:
                        res = operationGetHost(obj, exp, results, objList);
                        break;
                    case GETPORT:
                        res = operationGetPort(obj, exp, results, objList);
                        break;
                    case SETHEADER:
                        res = operationSetHeader(obj, exp, results, objList);
                        break;
                    case GETSCHEME:
                        res = operationGetSchemeName(obj, exp, results, objList);
                        break;
                    case GETREQNETDEL:
                        res = operationGetReqNetDel(obj, exp, results, objList);
                        break;
                    case GETRESPNETDEL:
                        res = operationGetRespNetDel(obj, exp, results, objList);
                        break;
                    case GETSTATUSCODE:
                        res = operationGetStatusCode(obj, exp, results, objList);
                        break;
                    case GENERATEBACKEND:
                        // The three NDSys operations ignore the chosen target and start their
                        // chain from the NDSys or NDSysEx instance created above.
                        res = operationGenerateBackend(ndsysObj, exp, results, objList);
                        break;
                    case INVOKENDSYSAPI:
                        res = operationInvokeNDSysApi(ndsysObj, exp, results, objList);
                        break;
                    case INVOKENDSYSEXAPI:
                        res = operationInvokeNDSysExApi(ndsysexObj, exp, results, objList);
                        break;
                    case GETTIMEINNANO:
                        res = operationGetTimeInNano();
                        break;
                    case GETTIMEINMILLIS:
                        res = operationGettimeInMillis();
                        break;
                    case DEFAULT:
                        res = operationInvokeStaticApi(obj, exp, results, objList);
                        break;
                    default:
                        res = null;
                        break;
                }

                // The stored value lets a later operation pass this result as a parameter by
                // giving this id, for example "12", which is 10 or more.
                results.put(operation.getId(), res);
                
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "IntegrationPointProcessor", "traveseAndInvokeOperation", "Exception occured while traversing and invoking operations. ", e);
            }
        }
    }

    /**
     * Walks the expression chain starting from obj. Each step runs the current expression on the
     * previous step's result, and executeExpression returns the next expression or null to stop.
     * Example: for a chain a() then b(), the first step calls obj.a(), resObj becomes that return
     * value, and the second step calls b() on it and returns its result.
     */
    private static Object operationInvokeStaticApi(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {
        Object resObj = obj;
        GenericIntegrationPoints.Expression prvExp;
        while (exp != null) {
            prvExp = exp;
            // If a step fails or its "upon" is neither method nor field, null comes back and the
            // loop stops. The value returned is then whatever result that expression holds.
            exp = TransformManager.executeExpression(resObj, exp, results, objList);
            resObj = prvExp.getResult();
        }
        return resObj;
    }

    /**
     * Same chain walk as operationInvokeStaticApi, starting from the selected target.
     */
    public static Object operationGetHost(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {
        Object resObj = obj;
        GenericIntegrationPoints.Expression prvExp;
        while (exp != null) {
            prvExp = exp;
            exp = TransformManager.executeExpression(resObj, exp, results, objList);
            resObj = prvExp.getResult();
        }
        return resObj;
    }

    public static Object operationGetPort(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {
        Object resObj = obj;
        GenericIntegrationPoints.Expression prvExp;
        while (exp != null) {
            prvExp = exp;
            exp = TransformManager.executeExpression(resObj, exp, results, objList);
            resObj = prvExp.getResult();
        }
        return resObj;
    }

    public static Object operationGetUrl(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {
        Object resObj = obj;
        GenericIntegrationPoints.Expression prvExp;
        while (exp != null) {
            prvExp = exp;
            exp = TransformManager.executeExpression(resObj, exp, results, objList);
            resObj = prvExp.getResult();
        }
        return resObj;
    }

    public static Object operationGetSchemeName(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {

        Object resObj = obj;
        GenericIntegrationPoints.Expression prvExp;
        while (exp != null) {
            prvExp = exp;
            exp = TransformManager.executeExpression(resObj, exp, results, objList);
            resObj = prvExp.getResult();
        }
        return resObj;
    }

    /**
     * Same chain walk, but the caller passes the NDSys instance as obj.
     */
    public static Object operationGenerateBackend(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {
        Object resObj = obj;
        GenericIntegrationPoints.Expression prvExp;
        while (exp != null) {
            prvExp = exp;
            exp = TransformManager.executeExpression(resObj, exp, results, objList);
            resObj = prvExp.getResult();
        }
        return resObj;
    }

    public static Object operationInvokeNDSysApi(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {
        Object resObj = obj;
        GenericIntegrationPoints.Expression prvExp;
        while (exp != null) {
            prvExp = exp;
            exp = TransformManager.executeExpression(resObj, exp, results, objList);
            resObj = prvExp.getResult();
        }
        return resObj;
    }

    /**
     * Same chain walk, but the caller passes the NDSysEx instance as obj, which is null if
     * creating it failed.
     */
    public static Object operationInvokeNDSysExApi(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {
        Object resObj = obj;
        GenericIntegrationPoints.Expression prvExp;
        while (exp != null) {
            prvExp = exp;
            exp = TransformManager.executeExpression(resObj, exp, results, objList);
            resObj = prvExp.getResult();
        }
        return resObj;
    }

    /**
     * Returns a boxed Long, which later operations can read from results by this operation's id.
     */
    public static Object operationGetTimeInNano() {
        return System.nanoTime();
    }

    /**
     * Wall-clock milliseconds as a boxed Long, stored like any other result.
     */
    public static Object operationGettimeInMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Same chain walk as the other operations; there is no header-specific logic here.
     */
    public static Object operationSetHeader(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {
        Object resObj = obj;
        GenericIntegrationPoints.Expression prvExp;
        while (exp != null) {
            prvExp = exp;
            exp = TransformManager.executeExpression(resObj, exp, results, objList);
            resObj = prvExp.getResult();
        }
        return resObj;
    }

    public static Object operationGetReqNetDel(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {
        Object resObj = obj;
        GenericIntegrationPoints.Expression prvExp;
        while (exp != null) {
            prvExp = exp;
            exp = TransformManager.executeExpression(resObj, exp, results, objList);
            resObj = prvExp.getResult();
        }
        return resObj;
    }

    public static Object operationGetRespNetDel(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {
        Object resObj = obj;
        GenericIntegrationPoints.Expression prvExp;
        while (exp != null) {
            prvExp = exp;
            exp = TransformManager.executeExpression(resObj, exp, results, objList);
            resObj = prvExp.getResult();
        }
        return resObj;
    }

    public static Object operationGetStatusCode(Object obj, GenericIntegrationPoints.Expression exp, WeakHashMap<Integer, Object> results, Object[] objList) {
        Object resObj = obj;
        GenericIntegrationPoints.Expression prvExp;
        while (exp != null) {
            prvExp = exp;
            exp = TransformManager.executeExpression(resObj, exp, results, objList);
            resObj = prvExp.getResult();
        }
        return resObj;
    }
}
