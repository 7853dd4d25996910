/*
 * Keeps the static state for try-catch capture instrumentation: an enable flag and lists of
 * case-insensitive compiled patterns (a fixed package blacklist, plus user white, black and
 * instrument lists). parseFilterList reads a JSON filter through Gson and compiles its lists. It
 * sets the flag, saves the keys of NDClassTypeConfig.HandledExcepClassEntryMap as the previously
 * instrumented classes and clears that map. It then calls retransformTryCatchCaptClasses, which
 * walks every loaded class, puts back the ones NDExceptionCaptureSettings accepts, and
 * retransforms them along with the saved ones. resetTryCatchCapt turns capture off, retransforms
 * the saved classes and empties the user pattern lists. Failures are logged through NDListener
 * when the log level allows and are never rethrown.
 */
package com.dorrerio.ndutils;

import com.dorrerio.commons.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/*
 This class is made to handle backend of Try Catch Capturing Method Configuration.
 1)Store Reset Variables to use as parsing Json from Filter Setting.
 2)Method to get previous list of classes that were in previous filter setting.*/
public class NDTryCatchCaptureSetting {

    /**
     * Read by retransformTryCatchCaptClasses through isTryCatchCapturingEnable(); a loaded class
     * is added to the handled-exception map only while this is true.
     */
    private static boolean isTryCatchCapturingEnable = false;

    /**
     * Holds the last filter object decoded from JSON; each parseFilterList call replaces it.
     */
    private static TryCatchFilterLists trycatchFiletrLists = null;

    /**
     * These strings are compiled as regular expressions, so "." matches any character and ".*"
     * matches any suffix.
     */
    public static List<String> predefinedblackList = Arrays.asList("com.dorrerio.commons.*", "com.dorrerio.nd.*");

    /**
     * Stays null until capture is first enabled or a filter is parsed, and each of those paths
     * compiles it only once. The three lists below are replaced whole by parseFilterList and
     * emptied in place by resetTryCatchCapt.
     */
    public static List<Pattern> predefinedBlackListPattern = null;
    public static List<Pattern> userDefinedBlackListPattern = null;
    public static List<Pattern> userDefinedWhiteListPattern = null;
    public static List<Pattern> tryCatchInstrListPattern = null;

    /**
     * Holds the class names the map had before a reset; parseFilterList and resetTryCatchCapt
     * share it and empty it after use.
     */
    public static ArrayList<String> prevInstrList = null;

    public static boolean isTryCatchCapturingEnable() {
        return isTryCatchCapturingEnable;
    }

    /**
     * Enabling also compiles the predefined blacklist, but only the first time. Disabling leaves
     * the compiled patterns in place.
     */
    public static void setTryCatchCaptEnable(boolean val) {
        try {
            isTryCatchCapturingEnable = val;
            if (isTryCatchCapturingEnable) {
                if (null == predefinedBlackListPattern) {
                    predefinedBlackListPattern = new ArrayList<>();
                    compileAndAddToFilterList(predefinedblackList, predefinedBlackListPattern);
                }
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue , "NDTryCatchCaptureSetting" , "setTryCatchCaptEnable",
                        "Unable to set Try-Catch  keywords value. Passed value : " + val, e);
            }
        }
    }
    

    /**
     * Returns a new list of the map's keys in iteration order, so an empty map gives an empty
     * list; it returns null only if the iteration throws.
     */
    public static ArrayList<String> getPrevInstrList() {
        try {
            ArrayList<String> instrList = new ArrayList<>();
            for (Map.Entry<String, Object> entry : NDClassTypeConfig.HandledExcepClassEntryMap.entrySet()) {
                instrList.add(entry.getKey());
            }
            return instrList;
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue , "NDTryCatchCaptureSetting" , "getPrevInstrList",
                        "Exception occured while getting previous list... ", e);
            }
        }
        return null;
    }

    /**
     * Appends to compiledList without clearing it, so calling it twice on the same target
     * duplicates the patterns. An invalid expression throws PatternSyntaxException partway, and
     * the patterns added before it stay in the list.
     */
    public static void compileAndAddToFilterList(List<String> baseList, List<Pattern> compiledList) {
        for (int i = 0; i < baseList.size(); i++) {
            Pattern pattern = Pattern.compile(baseList.get(i), Pattern.CASE_INSENSITIVE);
            compiledList.add(pattern);
        }
    }

    /**
     * Applies a new filter JSON in a fixed order. Compile the new patterns, so that a bad one
     * changes nothing, set the enable flag, snapshot and clear the old instrumented classes, put
     * the new patterns in place, then retransform. Retransforming before the patterns are in place
     * would match classes against the old filters.
     */
    public static void parseFilterList(String fList) {
        try {
            Gson gson = new Gson();
            // Gson returns null for null input, so the trace or getter call that follows throws
            // and the whole update is only logged.
            trycatchFiletrLists = gson.fromJson(fList, TryCatchFilterLists.class);
            if(NDSys.getBCITrace() > 0)
                NDListener.logBCITrace(Server.TestRunIDValue, "", "", "parseFilterList called, getEnableTryCatchInstr : " + trycatchFiletrLists.getEnableTryCatchInstr() + " || JsonList : " + fList);
            
            // A list missing from the JSON stays null and turns into an empty pattern list instead
            // of an error.
            List<String> whtLst = trycatchFiletrLists.getWhiteList();
            List<Pattern> newWhtPattern = new ArrayList<>();
            if (null != whtLst) {
                compileAndAddToFilterList(whtLst, newWhtPattern);
            }

            List<String> blkLst = trycatchFiletrLists.getBlackList();
            List<Pattern> newBlkPattern = new ArrayList<>();
            if (null != blkLst) {
                compileAndAddToFilterList(blkLst, newBlkPattern);
            }

            List<String> tryCatchInstLst = trycatchFiletrLists.getTryCatchInstrList();
            List<Pattern> newTryCatchPattern = new ArrayList<>();
            if (null != tryCatchInstLst) {
                compileAndAddToFilterList(tryCatchInstLst, newTryCatchPattern);
            }

            // Only the value 1 enables capture; any other value disables it, including the default
            // 0 when the key is absent.
            if (trycatchFiletrLists.getEnableTryCatchInstr() == 1) {
                //for enabling Auto Instrumentation of try catch
                setTryCatchCaptEnable(true);
            } else {
                setTryCatchCaptEnable(false);
            }

            //Remember the previously instrumented classes so they get retransformed, then clear the map.
            if (null != NDClassTypeConfig.HandledExcepClassEntryMap && !NDClassTypeConfig.HandledExcepClassEntryMap.isEmpty()) {
                // The old class names are kept so that the retransform below rebuilds those
                // classes under the new filters.
                prevInstrList = getPrevInstrList();
                if (null != prevInstrList && !prevInstrList.isEmpty()) {
                    NDClassTypeConfig.HandledExcepClassEntryMap.clear();
                }
            }

            userDefinedWhiteListPattern = newWhtPattern;
            userDefinedBlackListPattern = newBlkPattern;
            tryCatchInstrListPattern = newTryCatchPattern;

            // Each call walks every loaded class. The first call also retransforms the saved
            // classes; the second also retransforms classes whose names equal, letter for letter,
            // an entry in the raw tryCatchInstrList strings.
            retransformTryCatchCaptClasses(prevInstrList);
            retransformTryCatchCaptClasses(tryCatchInstLst);

            // Emptied so that a later call does not reuse these names.
            if (null != prevInstrList && !prevInstrList.isEmpty()) {
                prevInstrList.clear();
            }

            // Covers a disabled filter, where setTryCatchCaptEnable(false) skips compiling the
            // predefined list.
            if (null == predefinedBlackListPattern) {
                predefinedBlackListPattern = new ArrayList<>();
                compileAndAddToFilterList(predefinedblackList, predefinedBlackListPattern);
            }

        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue , "NDTryCatchCaptureSetting" , "parseFilterList",
                        "Exception occured while parsing filter list....", e);
            }
        }
    }

    /**
     * Turns capture off, empties the map, then retransforms the classes that were in it. The
     * predefined blacklist is kept; the user lists are emptied in place, not set to null.
     */
    public static void resetTryCatchCapt() {
        try {
            isTryCatchCapturingEnable = false;
            //For UnInstrumenting Classes which were previously Instrumented.
            if (null != NDClassTypeConfig.HandledExcepClassEntryMap && !NDClassTypeConfig.HandledExcepClassEntryMap.isEmpty()) {
                prevInstrList = getPrevInstrList();
                // Cleared before the retransform, so the map is already empty while those classes
                // are rebuilt.
                NDClassTypeConfig.HandledExcepClassEntryMap.clear();
                if (!prevInstrList.isEmpty()) {
                    NDAutoInstrumentation.retransformClasses(new HashSet<String> (prevInstrList));
                }
            }
            if (null != prevInstrList && !prevInstrList.isEmpty()) {
                prevInstrList.clear();
            }
            //To reset filter list
            if (null != userDefinedWhiteListPattern) {
                userDefinedWhiteListPattern.clear();
            }
            if (null != userDefinedBlackListPattern) {
                userDefinedBlackListPattern.clear();
            }
            if (null != tryCatchInstrListPattern) {
                tryCatchInstrListPattern.clear();
            }

        } catch (Exception e) {
            // Logs only when the error level is above 2, while the other methods here log above 0.
            if (NDSys.getEnableBCIErrorlog() > 2) {
                NDListener.logBCIError(Server.TestRunIDValue , "NDTryCatchCaptureSetting" , "resetTryCatchCapt",
                        "Exception occured while reseting....", e);
            }
        }

    }
    
    

    /**
     * A loaded class is retransformed when capture is on and the settings accept its name, in
     * which case it is also registered under "CatchBlockEntry". It is also retransformed when its
     * exact name is in instrList, and a null instrList leaves only the first test. A failure on
     * one class, even an Error, is logged and the loop moves on.
     */
    public static void retransformTryCatchCaptClasses(List<String> instrList) {
        if(NDSys.getBCITrace() > 2)
            NDListener.logBCITrace(Server.TestRunIDValue, "", "", "retransformTryCatchCaptClasses called." + instrList);
        try {
            Class c[] = NDSys.instrumentation.getAllLoadedClasses();
            for (int i = 0; i < c.length; i++) {
                boolean isToTransform = false;
                if(isTryCatchCapturingEnable() && NDExceptionCaptureSettings.isTryCatchCaptureCls(c[i].getName())){
                    if(NDSys.getBCITrace() > 2)
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "NDEntryPointProcessor|retransform |Present class fulfills condition : " + c[i].getName());
                    NDEntryPointsProcessor.addOrRemoveFromMaps("CatchBlockEntry", 1, c[i].getName(), NDClassTypeConfig.HandledExcepClassEntryMap);
                    isToTransform = true;
                }
                // contains compares whole strings, so pattern syntax in instrList has no effect
                // here.
                if (isToTransform || (null!= instrList && instrList.contains(c[i].getName()))) {
                    if(NDSys.getBCITrace() > 2)
                        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "transforming class At retransformTryCatchCaptClasses : " + c[i].getName());
                    //To ignore lambda classes being retransformed.
                    if(!c[i].getName().contains("$$Lambda")) {
                        try {
                            NDSys.instrumentation.retransformClasses(c[i]);
                        } catch (Exception e) {
                            if (NDSys.getEnableBCIErrorlog() > 0) {
                                NDListener.logBCIError(Server.TestRunIDValue , "NDTryCatchCaptureSetting" , "retransformTryCatchCaptClasses",
                                        "Exception while retransforming. ClassName : " + c[i].getName() +" Exception - " + e);
                            }
                        } catch (Error e) {
                            if (NDSys.getEnableBCIErrorlog() > 0) {
                                NDListener.logBCIError(Server.TestRunIDValue , "NDTryCatchCaptureSetting" , "retransformTryCatchCaptClasses",
                                        "Error while retransforming. ClassName :  " + c[i].getName()+" Error - " + e);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            if (NDSys.getEnableBCIErrorlog() > 0) {
                NDListener.logBCIError(Server.TestRunIDValue , "NDTryCatchCaptureSetting" , "retransformTryCatchCaptClasses",
                        "Exception occured in retransforming classes...", e);
            }
        }

    }


    class TryCatchFilterLists {
        private List<String> blackList = null;
        private List<String> whiteList = null;
        private List<String> tryCatchInstrList = null;
        private int enableTryCatchInstr = 0;

        public int getEnableTryCatchInstr() {
            return enableTryCatchInstr;
        }

        public void setEnableTryCatchInstr(int enableTryCatchInstr) {
            this.enableTryCatchInstr = enableTryCatchInstr;
        }

        public List<String> getTryCatchInstrList() {
            return tryCatchInstrList;
        }

        public void setTryCatchInstrList(List<String> tryCatchInstrList) {
            this.tryCatchInstrList = tryCatchInstrList;
        }

        public List<String> getBlackList() {
            return blackList;
        }

        public void setBlackList(List<String> blackList) {
            this.blackList = blackList;
        }

        public List<String> getWhiteList() {
            return whiteList;
        }

        public void setWhiteList(List<String> whiteList) {
            this.whiteList = whiteList;
        }
    }
}
