/*
 * Runs generic callouts configured as JSON: each integration point names a method, is stored under
 * that method string when enabled, and has its class queued for retransformation by the agent.
 * processEachIntegrationPoint parses the list and hands it to traverseAndPutInMap, which fills the
 * shared map and allTransformList. It then rebuilds CurrTransformListForGenericCallout from the
 * map's keys and asks NDAutoInstrumentation to retransform the collected classes. At run time
 * IntegrationPointProcessor reads the map to find a method's operations.
 * checkClassForFieldInjection reads the same map to decide whether a class should get a
 * transaction context field.
 */
package com.dorrerio.ndutils.generic;

import com.dorrerio.commons.google.gson.Gson;
import com.dorrerio.commons.google.gson.reflect.TypeToken;
import com.dorrerio.ndutils.NDAutoInstrumentation;
import com.dorrerio.ndutils.NDListener;
import com.dorrerio.ndutils.NDSys;
import com.dorrerio.ndutils.Server;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GenericCalloutProcessor {

    /**
     * *********************** MAPS ************************************
     */
    public static ConcurrentHashMap<String, GenericIntegrationPoints> genericIntegrationDataMap = new ConcurrentHashMap<>(100);

    /**
     * List to store all the classes to be transformed for generic integration points.
     */
    public static HashSet<String> allTransformList = null;
    /**
     * List of transform Classes
     */
    public static Set<String> CurrTransformListForGenericCallout = null;

    /**
     * Entry point for a new configuration string. It parses the string, updates the map, rebuilds
     * the class lists and triggers retransformation. Any exception, including malformed JSON, is
     * logged and ends processing.
     */
    public static void processEachIntegrationPoint(String genericIPStr) {
        // Reset before the try block, so even when parsing throws, the set is empty rather than
        // left over from the previous call.
        CurrTransformListForGenericCallout = new HashSet<String>();
        try {
            if (NDSys.bciTraceLevel > 3) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "processEachIntegrationPoint method called.");
            }

            Gson gson = new Gson();

            // Gson returns null for empty input or a JSON null. Malformed JSON throws, and the
            // catch below logs it.
            ArrayList<GenericIntegrationPoints> genericIPArray = new Gson().fromJson(genericIPStr, new TypeToken<List<GenericIntegrationPoints>>() {
            }.getType());

            // When parsing gives null, allTransformList is not rebuilt, so the classes from the
            // previous call are retransformed again below.
            if (null != genericIPArray) {
                traverseAndPutInMap(genericIPArray);
            }

            // Because the map is not cleared here, keys kept from earlier calls also add their
            // classes to this set.
            if (!genericIntegrationDataMap.isEmpty()) {
                Iterator itr = genericIntegrationDataMap.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    String fqm = (String) entry.getKey();
                    // A key with no "(" contributes itself unchanged, because getClassName returns
                    // such input as is.
                    CurrTransformListForGenericCallout.add(getClassName(fqm));
                }

            }

            if (NDSys.bciTraceLevel > 4 && null != allTransformList) {
                // allTransformList is null until traverseAndPutInMap has run once, so this line
                // and the retransform below are skipped while it is still null.
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entries to be retransformed : " + allTransformList.toString());
            }

            if (null != allTransformList && !allTransformList.isEmpty()) {
                NDAutoInstrumentation.retransformClasses(allTransformList); // agent retransforms these classes
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "GenericCalloutProcessor", "processEachIntegrationPoint", "Exception occured while handling Generic Integration points ", e);
            }
        }
    }

    /**
     * This method is used to traverse each point and put it in a map, key : fqm, value : integration point data.
     * Disabled points are removed from the map.
     *
     * This method is also used to put all the entries in allTransformList set. Different fqm can be written from the same class
     *
     * @param genericIPList list of integration points
     */
    private static void traverseAndPutInMap(ArrayList<GenericIntegrationPoints> genericIPList) {
        // clsName keeps "NA" only if no point is processed.
        String fqm = "", clsName = "NA";
        allTransformList = new HashSet<>();
        try {
            if (NDSys.bciTraceLevel > 3) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "traverseAndPutInMap method called.");
            }

            allTransformList.clear();
            if (NDSys.bciTraceLevel > 3) {
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Size of array genericIPList : " + genericIPList.size());
            }

            if (!genericIPList.isEmpty()) {
                for (GenericIntegrationPoints genericIPdata : genericIPList) {
                    // A null element in the list throws NullPointerException here. The outer catch
                    // then stops the loop, and points already handled stay in the map.
                    fqm = genericIPdata.getFqm();
                    if (NDSys.bciTraceLevel > 1) {
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current fqm being handled : " + fqm);
                    }

                    // A point with a null or empty fqm is skipped entirely: it is neither mapped
                    // nor queued for retransformation.
                    if (null != fqm && !fqm.equals("")) {
                        // Put and then remove: a disabled point leaves the key absent, even if an
                        // earlier point with the same fqm was enabled. With duplicate enabled
                        // fqms, the last one wins.
                        genericIntegrationDataMap.put(fqm, genericIPdata);

                        if (!genericIPdata.isEnabled()) {
                            genericIntegrationDataMap.remove(fqm);
                        }
                        // The class is added whether or not the point is enabled, so a class whose
                        // points were all disabled is still retransformed.
                        clsName = getClassName(fqm);
                        allTransformList.add(clsName);
                    }
                }
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "GenericCalloutProcessor", "traverseAndPutInMap", "Exception occured while putting in generic map ", e);
            }
        }

    }

    /**
     * This method is used to get class name from fqm
     *
     * @param fqName fully qualified method name
     * @return class name part of the fqm, the input itself if it has no "(", or "NA"
     */
    public static String getClassName(String fqName) {
        if (NDSys.bciTraceLevel > 3) {
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getClassName method called for fqm : " + fqName);
        }
        String className = "NA";
        try {
            if (null == fqName) {
                return className;
            }
            String methodString = "NA";
            if (fqName.indexOf("(") == -1) {
                return fqName;
            }
            // Example: "com.x.Svc.call(int)" gives "com.x.Svc.call", and the last dot then yields
            // "com.x.Svc". "call(int)" has no dot and returns "NA".
            methodString = fqName.substring(0, fqName.indexOf("("));
            if (methodString.lastIndexOf(".") == -1) {
                return className;
            }
            className = methodString.substring(0, methodString.lastIndexOf("."));
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue, "GenericCalloutProcessor", "getClassName", "Exception occured while gettting class name ", e);
            }
        }
        return className;
    }

    /**
     * Returns true as soon as any mapped point of the given class has
     * injectTransactionContextField set. It returns false for an empty map, for no match, or on an
     * exception.
     */
    public static boolean checkClassForFieldInjection(String class_name) {
        try {
            if (!genericIntegrationDataMap.isEmpty()) {
                Iterator itr = genericIntegrationDataMap.entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry entry = (Map.Entry) itr.next();
                    String fqm = (String) entry.getKey();
                    String className = getClassName(fqm);
                    // The class match ignores case. A null class_name never matches, because
                    // equalsIgnoreCase(null) is false.
                    if (className.equalsIgnoreCase(class_name)) {
                        if (((GenericIntegrationPoints) entry.getValue()).isInjectTransactionContextField()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Errors here are logged only when the BCI error log level is above 2, while the other
            // methods in this class log above 0.
            if (NDSys.getEnableBCIErrorlog() > 2) {
                NDListener.logBCIError(Server.TestRunIDValue, "GenericCalloutProcessor", "checkClassForFieldInjection", "Exception occured while gettting class name ", e);
            }
        }
        return false;
    }
}
