/*
 * Records timing for calls made through MongoDB, Cloudant, Bigtable, BigQuery, Jedis (Redis) and
 * DynamoDB client code as backend callout records on the current transaction context. Each entry
 * hook first checks validateDBConditions, then raises a backend call depth kept on the context and
 * acts only when that depth is 1, so a chain of nested client calls is timed once. The entry hook
 * builds a query key, resolves a backend name, and saves the start times, backend name, type and
 * query ID. The matching exit hook lowers the depth, computes the duration, and either folds a
 * short call into grouped counters or appends an individual callout record, then clears the
 * callout state, so every entry must be paired with its exit on the same context. A separate
 * static set of Jedis method descriptors decides what filterJedisCommands lets through. It can be
 * switched off, replaced or reset, and each of these changes asks for the Jedis client classes to
 * be retransformed.
 */
package com.dorrerio.ndutils;

import com.dorrerio.ndutils.backend.NDBackendManager;
import com.dorrerio.ndutils.backend.NDBackendMonitor;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public class NDNoSQLProcessor {
 

  /**
   * Backend name used for Mongo callouts when no host object is supplied. dumpMongoDBQuery always
   * starts from it and passes it to generateBackendNameForMongoDB together with the database and
   * collection.
   */
  public static final String DB_BACKEND_NAME_MONGO = "MONGO";
  /**
   * Compile-time default for the Jedis filter switch. It only seeds enableFilterForJedisClient and
   * is not read again.
   */
  private final static boolean ENABLE_FILTER_FOR_JEDIS_CLIENT = true;
  /**
   * Runtime switch read by filterJedisCommands. Only setEnableFilterForJedisClient changes it, and
   * while it is false every Jedis method name passes the filter.
   */
  private static boolean enableFilterForJedisClient = ENABLE_FILTER_FOR_JEDIS_CLIENT;
  /**
   * Default filter table. Each entry is a JVM method descriptor: the method name followed by its
   * parameter and return types. Overloads such as the two spop forms therefore count as separate
   * entries. filterJedisCommands compares names against these strings exactly, so a name passes
   * only if it matches a descriptor character for character.
   */
  private static final String JEDIS_COMMANDS_VALUES[] = {
    "set(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
    "set(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)Ljava/lang/String;",
    "get(Ljava/lang/String;)Ljava/lang/String;",
    "exists(Ljava/lang/String;)Ljava/lang/Boolean;",
    "del(Ljava/lang/String;)Ljava/lang/Long;",
    "type(Ljava/lang/String;)Ljava/lang/String;",
    "expire(Ljava/lang/String;I)Ljava/lang/Long;",
    "expireAt(Ljava/lang/String;J)Ljava/lang/Long;",
    "ttl(Ljava/lang/String;)Ljava/lang/Long;",
    "move(Ljava/lang/String;I)Ljava/lang/Long;",
    "getSet(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
    "setnx(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;",
    "setex(Ljava/lang/String;ILjava/lang/String;)Ljava/lang/String;",
    "decrBy(Ljava/lang/String;J)Ljava/lang/Long;",
    "decr(Ljava/lang/String;)Ljava/lang/Long;",
    "incrBy(Ljava/lang/String;J)Ljava/lang/Long;",
    "incrByFloat(Ljava/lang/String;D)Ljava/lang/Double;",
    "incr(Ljava/lang/String;)Ljava/lang/Long;",
    "append(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;",
    "substr(Ljava/lang/String;II)Ljava/lang/String;",
    "hset(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;",
    "hsetnx(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;",
    "hget(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
    "hmset(Ljava/lang/String;Ljava/util/Map;)Ljava/lang/String;",
    "hmget(Ljava/lang/String;[Ljava/lang/String;)Ljava/util/List;",
    "hincrBy(Ljava/lang/String;Ljava/lang/String;J)Ljava/lang/Long;",
    "hincrByFloat(Ljava/lang/String;Ljava/lang/String;D)Ljava/lang/Double;",
    "hexists(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Boolean;",
    "hdel(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Long;",
    "hlen(Ljava/lang/String;)Ljava/lang/Long;",
    "hkeys(Ljava/lang/String;)Ljava/util/Set;",
    "hvals(Ljava/lang/String;)Ljava/util/List;",
    "hgetAll(Ljava/lang/String;)Ljava/util/Map;",
    "rpush(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Long;",
    "lpush(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Long;",
    "llen(Ljava/lang/String;)Ljava/lang/Long;",
    "lrange(Ljava/lang/String;JJ)Ljava/util/List;",
    "ltrim(Ljava/lang/String;JJ)Ljava/lang/String;",
    "lindex(Ljava/lang/String;J)Ljava/lang/String;",
    "lset(Ljava/lang/String;JLjava/lang/String;)Ljava/lang/String;",
    "lrem(Ljava/lang/String;JLjava/lang/String;)Ljava/lang/Long;",
    "lpop(Ljava/lang/String;)Ljava/lang/String;",
    "rpop(Ljava/lang/String;)Ljava/lang/String;",
    "sadd(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Long;",
    "smembers(Ljava/lang/String;)Ljava/util/Set;",
    "srem(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Long;",
    "spop(Ljava/lang/String;)Ljava/lang/String;",
    "spop(Ljava/lang/String;J)Ljava/util/Set;",
    "scard(Ljava/lang/String;)Ljava/lang/Long;",
    "sismember(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Boolean;",
    "srandmember(Ljava/lang/String;)Ljava/lang/String;",
    "srandmember(Ljava/lang/String;I)Ljava/util/List;",
    "zadd(Ljava/lang/String;DLjava/lang/String;)Ljava/lang/Long;",
    "zadd(Ljava/lang/String;DLjava/lang/String;Lredis/clients/jedis/params/sortedset/ZAddParams;)Ljava/lang/Long;",
    "zadd(Ljava/lang/String;Ljava/util/Map;)Ljava/lang/Long;",
    "zadd(Ljava/lang/String;Ljava/util/Map;Lredis/clients/jedis/params/sortedset/ZAddParams;)Ljava/lang/Long;",
    "zrange(Ljava/lang/String;JJ)Ljava/util/Set;",
    "zrem(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Long;",
    "zincrby(Ljava/lang/String;DLjava/lang/String;)Ljava/lang/Double;",
    "zincrby(Ljava/lang/String;DLjava/lang/String;Lredis/clients/jedis/params/sortedset/ZIncrByParams;)Ljava/lang/Double;",
    "zrank(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;",
    "zrevrank(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;",
    "zrevrange(Ljava/lang/String;JJ)Ljava/util/Set;",
    "zrangeWithScores(Ljava/lang/String;JJ)Ljava/util/Set;",
    "zrevrangeWithScores(Ljava/lang/String;JJ)Ljava/util/Set;",
    "zcard(Ljava/lang/String;)Ljava/lang/Long;",
    "zscore(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Double;",
    "sort(Ljava/lang/String;)Ljava/util/List;",
    "sort(Ljava/lang/String;Lredis/clients/jedis/SortingParams;)Ljava/util/List;",
    "blpop(ILjava/lang/String;)Ljava/util/List;",
    "blpop(Ljava/lang/String;)Ljava/util/List;",
    "brpop(Ljava/lang/String;)Ljava/util/List;",
    "brpop(ILjava/lang/String;)Ljava/util/List;",
    "zcount(Ljava/lang/String;DD)Ljava/lang/Long;",
    "zcount(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;",
    "zrangeByScore(Ljava/lang/String;DD)Ljava/util/Set;",
    "zrangeByScore(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Set;",
    "zrangeByScore(Ljava/lang/String;DDII)Ljava/util/Set;",
    "zrangeByScore(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)Ljava/util/Set;",
    "zrangeByScoreWithScores(Ljava/lang/String;DD)Ljava/util/Set;",
    "zrangeByScoreWithScores(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Set;",
    "zrangeByScoreWithScores(Ljava/lang/String;DDII)Ljava/util/Set;",
    "zrangeByScoreWithScores(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)Ljava/util/Set;",
    "zrevrangeByScore(Ljava/lang/String;DD)Ljava/util/Set;",
    "zrevrangeByScore(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Set;",
    "zrevrangeByScore(Ljava/lang/String;DDII)Ljava/util/Set;",
    "zrevrangeByScore(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)Ljava/util/Set;",
    "zrevrangeByScoreWithScores(Ljava/lang/String;DD)Ljava/util/Set;",
    "zrevrangeByScoreWithScores(Ljava/lang/String;DDII)Ljava/util/Set;",
    "zrevrangeByScoreWithScores(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)Ljava/util/Set;",
    "zrevrangeByScoreWithScores(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Set;",
    "zremrangeByRank(Ljava/lang/String;JJ)Ljava/lang/Long;",
    "zremrangeByScore(Ljava/lang/String;DD)Ljava/lang/Long;",
    "zremrangeByScore(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;",
    "zlexcount(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;",
    "zrangeByLex(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Set;",
    "zrangeByLex(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)Ljava/util/Set;",
    "zrevrangeByLex(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/util/Set;",
    "zrevrangeByLex(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;II)Ljava/util/Set;",
    "zremrangeByLex(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;",
    "strlen(Ljava/lang/String;)Ljava/lang/Long;",
    "lpushx(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Long;",
    "rpushx(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Long;",
    "persist(Ljava/lang/String;)Ljava/lang/Long;",
    "echo(Ljava/lang/String;)Ljava/lang/String;",
    "linsert(Ljava/lang/String;Lredis/clients/jedis/BinaryClient$LIST_POSITION;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Long;",
    "setbit(Ljava/lang/String;JZ)Ljava/lang/Boolean;",
    "setbit(Ljava/lang/String;JLjava/lang/String;)Ljava/lang/Boolean;",
    "getbit(Ljava/lang/String;J)Ljava/lang/Boolean;",
    "setrange(Ljava/lang/String;JLjava/lang/String;)Ljava/lang/Long;",
    "getrange(Ljava/lang/String;JJ)Ljava/lang/String;",
    "bitpos(Ljava/lang/String;Z)Ljava/lang/Long;",
    "bitpos(Ljava/lang/String;ZLredis/clients/jedis/BitPosParams;)Ljava/lang/Long;",
    "bitcount(Ljava/lang/String;)Ljava/lang/Long;",
    "bitcount(Ljava/lang/String;JJ)Ljava/lang/Long;",
    "pexpire(Ljava/lang/String;J)Ljava/lang/Long;",
    "pexpireAt(Ljava/lang/String;J)Ljava/lang/Long;",
    "pttl(Ljava/lang/String;)Ljava/lang/Long;",
    "psetex(Ljava/lang/String;JLjava/lang/String;)Ljava/lang/String;",
    "set(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
    "hscan(Ljava/lang/String;I)Lredis/clients/jedis/ScanResult;",
    "hscan(Ljava/lang/String;Ljava/lang/String;)Lredis/clients/jedis/ScanResult;",
    "hscan(Ljava/lang/String;Ljava/lang/String;Lredis/clients/jedis/ScanParams;)Lredis/clients/jedis/ScanResult;",
    "sscan(Ljava/lang/String;I)Lredis/clients/jedis/ScanResult;",
    "sscan(Ljava/lang/String;Ljava/lang/String;)Lredis/clients/jedis/ScanResult;",
    "sscan(Ljava/lang/String;Ljava/lang/String;Lredis/clients/jedis/ScanParams;)Lredis/clients/jedis/ScanResult;",
    "zscan(Ljava/lang/String;I)Lredis/clients/jedis/ScanResult;",
    "zscan(Ljava/lang/String;Ljava/lang/String;)Lredis/clients/jedis/ScanResult;",
    "zscan(Ljava/lang/String;Ljava/lang/String;Lredis/clients/jedis/ScanParams;)Lredis/clients/jedis/ScanResult;",
    "pfadd(Ljava/lang/String;[Ljava/lang/String;)Ljava/lang/Long;",
    "pfcount(Ljava/lang/String;)J",
    "geoadd(Ljava/lang/String;DDLjava/lang/String;)Ljava/lang/Long;",
    "geoadd(Ljava/lang/String;Ljava/util/Map;)Ljava/lang/Long;",
    "geodist(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Double;",
    "geodist(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lredis/clients/jedis/GeoUnit;)Ljava/lang/Double;",
    "geohash(Ljava/lang/String;[Ljava/lang/String;)Ljava/util/List;",
    "geopos(Ljava/lang/String;[Ljava/lang/String;)Ljava/util/List;",
    "georadius(Ljava/lang/String;DDDLredis/clients/jedis/GeoUnit;)Ljava/util/List;",
    "georadius(Ljava/lang/String;DDDLredis/clients/jedis/GeoUnit;Lredis/clients/jedis/params/geo/GeoRadiusParam;)Ljava/util/List;",
    "georadiusByMember(Ljava/lang/String;Ljava/lang/String;DLredis/clients/jedis/GeoUnit;)Ljava/util/List;",
    "georadiusByMember(Ljava/lang/String;Ljava/lang/String;DLredis/clients/jedis/GeoUnit;Lredis/clients/jedis/params/geo/GeoRadiusParam;)Ljava/util/List;",
    "bitfield(Ljava/lang/String;[Ljava/lang/String;)Ljava/util/List;", };

  /**
   * Current filter set, seeded from the default table. Every update builds a new HashSet and
   * assigns it to this volatile field instead of changing the set in place. A reader in
   * filterJedisCommands therefore sees either the whole old set or the whole new one, never a
   * half-filled set.
   */
  private static volatile HashSet<String> jedisCommands = new HashSet<String>(Arrays.asList(JEDIS_COMMANDS_VALUES));

  /**
   * Returns the runtime switch. filterJedisCommands reads it through this getter before it looks
   * at the set.
   */
  public static boolean getEnableFilterForJedisClient() {
    return enableFilterForJedisClient;
  }

  /**
   * Takes the switch as text. Only the exact string "1" turns filtering on; any other value,
   * including " 1" with a space or "true", turns it off. A null argument throws inside the try, so
   * the switch keeps its previous value and the failure is logged.
   */
  public static void setEnableFilterForJedisClient(String enableFilterForJedisClient) {
    if (NDSys.bciTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entered method enableFilterForJedisClient");
    try {
      if (enableFilterForJedisClient.equals("1")) {
        NDNoSQLProcessor.enableFilterForJedisClient = true;
      } else {
        NDNoSQLProcessor.enableFilterForJedisClient = false;
      }

      // Once the switch is assigned, both Jedis and BinaryJedis are passed to retransformClasses
      // so that the client classes are processed again under the new setting. If the retransform
      // throws, the switch has already been assigned, and the error message reports that assigned
      // value.
      NDAutoInstrumentation.retransformClasses(new HashSet<String>(Arrays.asList("redis.clients.jedis.Jedis", "redis.clients.jedis.BinaryJedis")));

      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Value of enableFilterForJedisClient set to :" + NDNoSQLProcessor.enableFilterForJedisClient);
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "setJedisCommands", "Unable to set enableFilterForJedisClient mode. Passed value by user : " + enableFilterForJedisClient + ". Value of keyword enableFilterForJedisClient will remain :" + NDNoSQLProcessor.enableFilterForJedisClient, e);
    }
  }

  /**
   * Replaces the filter set with the lines of a user-supplied list. A null or empty array, or one
   * whose lines are all blank or comments, falls back to the default table through
   * resetJedisCommands.
   */
  public static void setJedisCommands(String jedisMethodList[]) {

    if (NDSys.bciTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entered method setJedisCommands");

    // Empty input is not taken to mean "filter nothing". It restores the default table, and
    // resetJedisCommands performs its own retransform before this method returns.
    if (jedisMethodList == null || jedisMethodList.length == 0) {
      resetJedisCommands();
      if (NDSys.bciTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "File sent through jedisCommands found blank, hence taking default set of filters");
      return;
    }

    try {
      HashSet<String> newJedisCommands = new HashSet<String>();
      // Each line is trimmed before it is tested. A line such as "
      // get(Ljava/lang/String;)Ljava/lang/String;  " is kept without its spaces, while "# comment"
      // and lines of only spaces are dropped. Duplicate lines collapse in the HashSet. A null
      // element throws here and lands in the catch.
      for (String method : jedisMethodList) {
        method = method.trim();
        if (!method.startsWith("#") && method.length() != 0)
          newJedisCommands.add(method);
      }
      // Example: input {"#header", "", "  "} leaves the new set empty, so the defaults are
      // restored. This avoids installing an empty filter that would reject every Jedis method
      // while the switch is on.
      if (newJedisCommands.size() == 0) {
        resetJedisCommands();
      } else {
        // The new set is published with one assignment, and the retransform follows. The classes
        // are therefore processed again with the new list already in place.
        jedisCommands = newJedisCommands;
        NDAutoInstrumentation.retransformClasses(new HashSet<String>(Arrays.asList("redis.clients.jedis.Jedis", "redis.clients.jedis.BinaryJedis")));
      }

      // The size logged is that of whichever set is now current: the new one or the restored
      // default.
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Finished parsing file sent through keyword jedisCommands. Method list size :" + jedisCommands.size());
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "setJedisCommands", "Unable to set jedis commands from file. File content :" + Arrays.toString(jedisMethodList) + " . Resetting filter list to default", e);
      // On failure the defaults are assigned directly instead of through resetJedisCommands, so no
      // retransform happens on this path.
      jedisCommands = new HashSet<String>(Arrays.asList(JEDIS_COMMANDS_VALUES));
    }
  }

  /**
   * Restores the filter set to the default table and asks for the two Jedis classes to be
   * retransformed. Every setJedisCommands call that finds no usable line ends here.
   */
  public static void resetJedisCommands() {

    if (NDSys.bciTraceLevel > 1)
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Entered method resetJedisCommands. Filter list will be reset to default values");
    try {
      // A fresh set is assigned rather than clearing and refilling the current one.
      jedisCommands = new HashSet<String>(Arrays.asList(JEDIS_COMMANDS_VALUES));
      // The retransform comes after the assignment, so the classes are processed with the default
      // set already current.
      NDAutoInstrumentation.retransformClasses(new HashSet<String>(Arrays.asList("redis.clients.jedis.Jedis", "redis.clients.jedis.BinaryJedis")));
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Finished resetting jedisCommands. Method list size :" + jedisCommands.size());
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "resetJedisCommands", "Unable to reset jedis commands", e);
    }
  }

  /**
   * Returns whether the given jedis method passes the filter list; when enableFilterForJedisClient is disabled every method passes.
   */
  public static boolean filterJedisCommands(String mname) {
    // With the switch off, the method returns true at once without looking at the set.
    if (!NDNoSQLProcessor.getEnableFilterForJedisClient()) {
      return true;
    }
    try {
      // The match is exact string equality against the descriptors. While the filter is on, a name
      // such as "keys(Ljava/lang/String;)Ljava/util/Set;", which is absent from the default table,
      // returns false.
      if (!jedisCommands.contains(mname)) {
        return false;
      }
    } catch (Exception ex) {
      // An exception during the lookup counts as not passing: the error is logged and false is
      // returned.
      NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "filterJedisCommands", "Error in filterJedisCommands", ex);
      return false;
    }
    return true;
  }

  /**
   * List form of the insert hook. It turns the list into an array and hands it to the array
   * overload, which does all the work. A null list does nothing at all, so the call depth is not
   * raised on that path.
   */
  public static void dumpMongoDBInsertOnEntry(String collection, List<Object> objLst, Object host) {

    Object obj[];
    try {
      if (null != objLst) {
        obj = objLst.toArray();
        NDNoSQLProcessor.dumpMongoDBInsertOnEntry(collection, obj, host);
      }
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBInsertOnEntry", "Error while handling mongoDB callout.", e);
    }
  }

  /**
   * Entry hook for a Mongo insert. After the depth check it builds the key "<collection>_INSERT "
   * and, when document capture is on, appends the documents' text. It then resolves the backend
   * name and passes everything to dumpDBCallOutForNoSQLDBEntry.
   */
  public static void dumpMongoDBInsertOnEntry(String collection, Object documents[], Object host) {


    try {

      // validateDBConditions gates every entry and exit hook in this class. When it returns false,
      // nothing is recorded and the depth is left alone.
      if (!NDSQLProcessor.validateDBConditions())
        return;

      // The depth is raised before the check, so only the outermost call of a nested chain, at
      // depth 1, records a start. Inner calls return, but their matching exits still lower the
      // depth. Example: an outer insert raises the depth to 1 and records; a client call made
      // inside it raises the depth to 2 and returns.
      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      // Two clocks are read. The wall-clock milliseconds later give the start offset within the
      // flow path, and the nanosecond reading gives the duration at exit.
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String query = "";

      // A null collection returns after the depth was raised. No start time is stored for this
      // call, but the exit hook still lowers the depth.
      if (null == collection)
        return;

      query = collection + "_INSERT ";

      String doc = "";

      // Documents are joined by their toString with no separator. A null element throws and is
      // logged in the catch below, while a null array leaves the text empty.
      if (null != documents) {
        for (Object object : documents)
          doc = doc + object.toString();
      }

      // Example: collection "users" with capture on and one document whose text is "{a:1}" gives
      // "users_INSERT {a:1}". With capture off, the key stays "users_INSERT ".
      query = createSubTypeInfo(query, doc);

      String hostAddress = DB_BACKEND_NAME_MONGO;

      // Without a host object, the fixed name MONGO is used as is. With one, its text goes through
      // generateBackendNameForNoSQLDB with the "mongo" type.
      if (host != null) {
        hostAddress = host.toString();
        hostAddress = NDBackendManager.generateBackendNameForNoSQLDB(hostAddress, "mongo");
      }
      dumpDBCallOutForNoSQLDBEntry(hostAddress, startTime, startTimeInNano, query, "mongo");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBInsertOnEntry", "Error in dumping method entry.", e);
    }
  }

  /**
   * Entry hook for a Mongo update. It follows the same depth and timing steps as the insert hook.
   * The key is "<collection>_UPDATE ", followed by the text of the single object passed when
   * capture is on.
   */
  public static void dumpMongoDBUpdateOnEntry(String collection, Object obj, Object host) {

    try {

      if (!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String query = "";

      if (null == collection)
        return;

      query = collection + "_UPDATE ";

      // obj.toString() runs even when capture is off. A null obj therefore throws here, and the
      // call is only logged, after the depth was already raised.
      query = createSubTypeInfo(query, obj.toString());

      String hostAddress = DB_BACKEND_NAME_MONGO;

      if (host != null) {
        hostAddress = host.toString();
        hostAddress = NDBackendManager.generateBackendNameForNoSQLDB(hostAddress, "mongo");
      }
      dumpDBCallOutForNoSQLDBEntry(hostAddress, startTime, startTimeInNano, query, "mongo");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBUpdateOnEntry", "Error in dumping method entry.", e);
    }
  }

  /**
   * Convenience form for calls that have no document. It passes null so that no document text is
   * appended to the key.
   */
  public static void dumpMongoDBAtEntrywithoutDBObj(String collection, Object host, String mname) {
    dumpMongoDBAtEntry(collection, null, host, mname);
  }

  /**
   * General Mongo entry hook. Its key is the collection plus the upper-cased method name. Document
   * text is added only when a document is supplied and capture is on.
   */
  public static void dumpMongoDBAtEntry(String collection, Object dBObj, Object host, String mname) {

    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpMongoDBAtEntry|getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String query = "";

      if (null == collection) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "dumpMongoDBAtEntry|Collection was null,Hence returning...");
        return;
      }

      query = collection;

      // Example: collection "orders" with mname "count" gives "orders_COUNT". With a null mname
      // the key is just "orders".
      if (null != mname) {
        query = query + "_" + mname.toUpperCase();
      }

      if (null != dBObj) {
        query = createSubTypeInfo(query, dBObj.toString());
      }

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 2)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Current Query is : " + query);

      String hostAddress = NDNoSQLProcessor.DB_BACKEND_NAME_MONGO;

      if (host != null) {
        hostAddress = host.toString();
        hostAddress = NDBackendManager.generateBackendNameForNoSQLDB(hostAddress, "mongo");
      }
      dumpDBCallOutForNoSQLDBEntry(hostAddress, startTime, startTimeInNano, query, "mongo");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBAtEntry", "Error in dumping method entry.", e);
    }
  }

  /**
   * Entry hook for a command run without a collection. The key is always the fixed text
   * MONGO_EXECUTE, so all such calls share one query entry and differ only by backend name.
   */
  public static void dumpMongoDBExecuteEntry(Object host) {

    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String query = "MONGO_EXECUTE";

      String hostAddress = NDNoSQLProcessor.DB_BACKEND_NAME_MONGO;

      if (host != null) {
        hostAddress = host.toString();
        hostAddress = NDBackendManager.generateBackendNameForNoSQLDB(hostAddress, "mongo");
      }
      dumpDBCallOutForNoSQLDBEntry(hostAddress, startTime, startTimeInNano, query, "mongo");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBExecuteEntry", "Error in dumping method entry.", e);
    }
  }

  /**
   * Entry hook for Mongo calls described by collection, database and command name. Unlike the
   * other Mongo hooks, it also assigns a fresh sequence number for the tier callout. It names the
   * backend from the database and collection instead of a host.
   */
  public static void dumpMongoDBQuery(String collection, String databaseName, Object document, String cmdName) {
    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();
      // The sequence number is advanced only for the outermost call, since nested calls have
      // already returned above.
      NDTransactionManager.getContext().setSeqNumberForTierCallOut(NDSys.IncreamentAndGetThreadLocalSeqNumber());

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String query = "";
      if (null == collection) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Collection is found null, so mongo callout is not processed");
        
        return;
      }
        
      // cmdName is appended with no separator, so any separator between collection and command
      // must be part of cmdName itself. A null cmdName appends the text "null".
      query = collection + cmdName;//e.g counts, aggregate etc

      String doc = "";
      if (null != document)
        doc = document.toString();

      query = createSubTypeInfo(query, doc);

      String hostAddress = NDNoSQLProcessor.DB_BACKEND_NAME_MONGO;
      // The backend name always starts from the MONGO constant and is combined with the database
      // and collection. No host is consulted on this path.
      hostAddress = NDBackendManager.generateBackendNameForMongoDB(hostAddress, databaseName, collection);

      dumpDBCallOutForNoSQLDBEntry(hostAddress, startTime, startTimeInNano, query, "mongo");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBQuery", "Error in dumping method entry.", e);
    }
  }

  /**
   * Registers the callback object's class in the dynamic class map under "mongoasync", then asks
   * the instrumentation to retransform that class. Registration happens before the retransform. A
   * null callback throws at getClass and is logged.
   */
  public static void retransformMongoCallback(Object callback) {

    try {
      NDEntryPointsProcessor.addOrRemoveFromMaps("mongoasync", 1, callback.getClass().getName(),
          NDClassTypeConfig.DynamicClassTrnsformEntryMap);
      NDSys.instrumentation.retransformClasses(callback.getClass());
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "retransformMongoCallback", "Error in transforming callback method.", e);
    } catch (Error er) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "retransformMongoCallback", "Error in transforming callback method." + er.getMessage() + " " + Arrays.toString(er.getStackTrace()));
    }
  }

  /**
   * Builds the Cloudant find key. When addObjectInQueryForClodant is on, the document id is
   * included: dbName "books" and id "42" give "books_FIND_42"; otherwise the key is "books_FIND".
   */
  private static String createQueryForCloudantFind(String dbName, String id) {
    String cloudantQuery;
    if (NDSys.addObjectInQueryForClodant)
      cloudantQuery = dbName + "_FIND_" + id;
    else
      cloudantQuery = dbName + "_FIND";

    return cloudantQuery;
  }

  /**
   * Maps a method name to a verb by substring, checked in the order save, update, remove, post.
   * The first match wins, so "saveOrUpdate" becomes SAVE. A name matching none, such as "find", is
   * kept unchanged. The object's text is appended only when addObjectInQueryForClodant is on,
   * giving for example "books_SAVE_<object text>".
   */
  private static String createQueryForCloudant(String dbName, Object obj, String methodName) {
    if (methodName.contains("save"))
      methodName = "SAVE";
    else if (methodName.contains("update"))
      methodName = "UPDATE";
    else if (methodName.contains("remove"))
      methodName = "REMOVE";
    else if (methodName.contains("post"))
      methodName = "POST";

    String cloudantQuery;
    if (NDSys.addObjectInQueryForClodant)
      cloudantQuery = dbName + "_" + methodName + "_" + obj;
    else
      cloudantQuery = dbName + "_" + methodName;

    return cloudantQuery;
  }

  /**
   * Appends the document text to a Mongo key only when captureDocumentForMongodb is on; otherwise
   * the key is returned unchanged. The same flag later decides whether
   * dumpDBCallOutForNoSQLDBEntry registers the key as a prepared or a non-prepared query.
   */
  private static String createSubTypeInfo(String preparedSubType, String document) {

    String mongoBackendName;
    if (NDSys.captureDocumentForMongodb)
      mongoBackendName = preparedSubType + document;
    else
      mongoBackendName = preparedSubType;

    return mongoBackendName;
  }

  /**
   * Entry hook for a Mongo remove. The key is "<collection>_REMOVE " and never carries document
   * text, whatever the capture flag.
   */
  public static void dumpMongoDBRemoveOnEntry(String collection, Object host) {

    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String query = "";

      if (null == collection)
        return;

      query = collection + "_REMOVE ";

      String hostAddress = NDNoSQLProcessor.DB_BACKEND_NAME_MONGO;

      if (host != null) {
        hostAddress = host.toString();
        hostAddress = NDBackendManager.generateBackendNameForNoSQLDB(hostAddress, "mongo");
      }
      dumpDBCallOutForNoSQLDBEntry(hostAddress, startTime, startTimeInNano, query, "mongo");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBRemoveOnEntry", "Error in dumping method entry.", e);
    }
  }

  /**
   * Entry hook for a Mongo findOne. The key is "<collection>_FINDONE " and never carries document
   * text.
   */
  public static void dumpMongoDBFindOneOnEntry(String collection, Object host) {

    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String query = "";

      if (null == collection)
        return;

      query = collection + "_FINDONE ";

      String hostAddress = NDNoSQLProcessor.DB_BACKEND_NAME_MONGO;

      if (host != null) {
        hostAddress = host.toString();
        hostAddress = NDBackendManager.generateBackendNameForNoSQLDB(hostAddress, "mongo");
      }
      dumpDBCallOutForNoSQLDBEntry(hostAddress, startTime, startTimeInNano, query, "mongo");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBFindOneOnEntry", "Error in dumping method entry.", e);
    }
  }

  /**
   * Entry hook for a Mongo find. The key is "<collection>_FIND " and never carries document text.
   */
  public static void dumpMongoDBFindOnEntry(String collection, Object host) {

    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String query = "";

      if (null == collection)
        return;

      query = collection + "_FIND ";

      String hostAddress = NDNoSQLProcessor.DB_BACKEND_NAME_MONGO;

      if (host != null) {
        hostAddress = host.toString();
        hostAddress = NDBackendManager.generateBackendNameForNoSQLDB(hostAddress, "mongo");
      }
      dumpDBCallOutForNoSQLDBEntry(hostAddress, startTime, startTimeInNano, query, "mongo");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBFindOnEntry", "Error in dumping method entry.", e);
    }
  }

  /**
   * Entry hook for creating a Mongo collection. The key is "<collection>_CREATECOLLECTION ", and
   * the host is resolved as in the other host-based hooks.
   */
  public static void dumpMongoDBcreateCollectionOnEntry(String collection, Object host) {

    try {

      if (!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String query = "";

      if (null == collection)
        return;

      query = collection + "_CREATECOLLECTION ";

      String hostAddress = NDNoSQLProcessor.DB_BACKEND_NAME_MONGO;

      if (host != null) {
        hostAddress = host.toString();
        hostAddress = NDBackendManager.generateBackendNameForNoSQLDB(hostAddress, "mongo");
      }
      dumpDBCallOutForNoSQLDBEntry(hostAddress, startTime, startTimeInNano, query, "mongo");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpMongoDBCreateCollectionOnEntry", "Error in dumping method entry.", e);
    }
  }

  /**
   * Stores the start state of a new NoSQL callout on the transaction context. If the context still
   * holds a backend name and start time from an earlier callout that no exit cleared, that callout
   * is first recorded through the error variant and its state cleared. The new start times, query
   * ID, backend type and name are then saved.
   */
  public static void saveNoSQLDBThreadLocals(long sqlID, String backendName, String escapeSql, long startTime, long startTimeInNano, String db) {

    // This condition detects an earlier callout: a non-empty, non-null tier backend name together
    // with a non-zero tier start time means a previous start was saved and not yet cleared.
    if (!"".equals(NDTransactionManager.getContext().getTierBackendName()) && null != NDTransactionManager.getContext().getTierBackendName() && 0 != NDTransactionManager.getContext().getTierStartTime()) {

      try {
       
      // Duration conversion, worked through: 2,345,678 ns divided by 1000 is 2345.678, the long
      // cast cuts it to 2345, and dividing by 1000.00 gives 2.345 ms.
      double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
      duration = (long) (duration / 1000.00) / 1000.00;

      if (NDBackendMonitor.getBackendMonTraceLevel() > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Generated Vector is " + backendName);
      }

      // This call passes false, where the normal exit hooks pass true for a completed call.
      NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, false);

      // Start offset in milliseconds from the flow path's timestamp, after Server.cavEpochDiffTime
      // is subtracted from the stored wall-clock start. It is then divided by 1000 to give whole
      // seconds, so 4,500 becomes 4.
      long relativeStartTime = (NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      int relativeStartTimeInSec = (int) relativeStartTime / 1000;

      // Calls shorter than groupedQueryThreshold are folded into the per-context grouped counters.
      // The first such call creates the counters, keyed by backend meta ID and type, and writes
      // the first grouped record. Longer calls are written individually, here through the error
      // variant.
      if (NDSettings.ndSQLSettings.groupedQueryThreshold > duration) {
        NDSQLProcessor.GroupedQueryCounters groupedQueryObj = NDTransactionManager.getContext().getGroupedQueryObj();
        String bakndName = NDTransactionManager.getContext().getTierBackendName();
        if (null == groupedQueryObj) {
          int bID = NDBackendMonitor.getBackendMetaId(bakndName);
          int backendtype = NDTransactionManager.getContext().getTierBackendType();
            groupedQueryObj = new NDSQLProcessor.GroupedQueryCounters(bID, backendtype);
          NDTransactionManager.getContext().setGroupedQueryObj(groupedQueryObj);
          NDSQLProcessor.appendGroupedQueryRecordAtFirstTime(bID, duration, NDTransactionManager.getContext().getTierBackendType(), 7, relativeStartTimeInSec, 0L);
        }
        // updateCounters receives true on this path, while the exit hooks pass false.
        groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, true);
      } else {
          NDSQLProcessor.appendDBCallOutInfoInSeqBlobError(NDTransactionManager.getContext().getTierBackendName(), relativeStartTimeInSec, duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), 0L);
      }
      // Clearing comes after the record so that the new callout starts from empty state. The
      // setters below then fill that state in.
      NDSys.clearAllCalloutThreadLocalsInNoSQLDBCase();
    } catch (Exception e) {
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDSQLProcessor", "saveNoSQLDBThreadLocals", "Saving ThreadLocal for backendname ,backend type and Startime.", e);
    }
    }

    // These assignments run whether or not an earlier callout was closed above.
    NDTransactionManager.getContext().setTierStartTime(startTime);
    NDTransactionManager.getContext().setTierStartTimeInNano(startTimeInNano);
    NDTransactionManager.getContext().setBackendSubType(sqlID);

    // Only the four names mongo, cloudant, bigTable and bigQuery set a type. Any other value
    // leaves the previous tier backend type on the context.
    if (db.equals("mongo")) {
      NDTransactionManager.getContext().setTierBackendType(NDBackendManager.TYPE_BACKEND_MONGO); 
    } else if (db.equals("cloudant")) {
      NDTransactionManager.getContext().setTierBackendType(NDBackendManager.TYPE_BACKEND_CLOUDANT); 
    } else if (db.equals("bigTable")) {
      NDTransactionManager.getContext().setTierBackendType(NDBackendManager.TYPE_BACKEND_BIGTABLE);
    } else if (db.equals("bigQuery")) {
      NDTransactionManager.getContext().setTierBackendType(NDBackendManager.TYPE_BACKEND_BIGQUERY);
    }

    NDTransactionManager.getContext().setTierBackendName(backendName);

    try {

      if (NDSys.getBCITrace() > 3) {
        NDListener.logBCITrace(Server.TestRunIDValue, "NDNoSQLProcessor", "saveNoSQLDBThreadLocals", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());
      }
      // Passes the new backend name and the context host to applyNetHavocOutbound with the
      // outbound delay type. A failure here is logged and does not undo the saved state.
      NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay, NDTransactionManager.getContext().getTierBackendName(), NDTransactionManager.getContext().getHost());
    } catch (Exception e) {
      NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "saveNoSQLDBThreadLocals", "", e);
    }
  }

  /**
   * Shared second half of the Mongo, Cloudant, Bigtable and BigQuery entry hooks. It filters the
   * key, normalises it, obtains a query ID and saves the callout start. It does not touch the call
   * depth, because its callers have already raised it.
   */
  public static void dumpDBCallOutForNoSQLDBEntry(String backendName, long startTime, long startTimeInNano, String query, String db) {

    try {
      if (!NDSQLProcessor.validateConditionsAtDiscovery(query))
        return;

      // The non-prepared filter list is matched against the key as built, before upper-casing. An
      // entry must therefore match the key's case and trailing space exactly, for example
      // "users_FIND ".
      if (NDSettings.ndSQLSettings.SQLNonPreparedQueryFilterList.contains(query)) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Non Pepared MongoDB query filtered. Query = " + query);
        }
        return;
      }

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Executed NonPrepared Query for MongoDB: " + query);
      }

      // The context's shared StringBuilder is reused. It is emptied before the upper-cased key is
      // escaped into it and emptied again after use, so on the success path the buffer holds
      // nothing between calls.
      StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
      sb.setLength(0);
      NDSQLProcessor.escapeHTML(sb, query.toUpperCase());
      String escapeSql = sb.toString();
      // Checking for query and if it's not present add it
      long id = 0L;

      // The registration used depends on whether the key can carry document text. Mongo with
      // capture on and Cloudant with objects in the key go the non-prepared way, BigQuery always
      // does, and Bigtable never does. An unknown db string leaves id at 0.
      if (db.equals("mongo")) {
        if (NDSys.captureDocumentForMongodb) {
          id = NDSQLProcessor.checkAndProcessNonPreparedQuery(escapeSql);
        } else {
          id = NDSQLProcessor.checkAndProcessPreparedQuery(escapeSql);
        }
      } else if (db.equals("cloudant")) {
        if (NDSys.addObjectInQueryForClodant) {
          id = NDSQLProcessor.checkAndProcessNonPreparedQuery(escapeSql);
        } else {
          id = NDSQLProcessor.checkAndProcessPreparedQuery(escapeSql);
        }
      } else if (db.equals("bigTable")) {
        id = NDSQLProcessor.checkAndProcessPreparedQuery(escapeSql);
      } else if (db.equals("bigQuery")) {
        id = NDSQLProcessor.checkAndProcessNonPreparedQuery(escapeSql);
      }
      // Save current start time , Tier Name and Sql ID in Thread local
      saveNoSQLDBThreadLocals(id, backendName, escapeSql, startTime, startTimeInNano, db);

      sb.setLength(0);
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpDBCallOutForNoSQLDBEntry", "Error in dumping SQLString : " + query, e);
    }
  }

  /**
   * Entry hook for a Cloudant find. The backend name comes from the URI text, and the key comes
   * from createQueryForCloudantFind.
   */
  public static void dumpCloudantFindOnEntry(URI uriObj, String dbName, String id) {

    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String query = "";

      // The URI is read before the dbName check, so a null URI throws and is only logged, after
      // the depth was raised.
      String hostAddress = uriObj.toString();

      if (null == dbName)
        return;
      query = createQueryForCloudantFind(dbName, id);

      hostAddress = NDBackendManager.generateBackendNameForNoSQLDB(hostAddress, "cloudant");

      dumpDBCallOutForNoSQLDBEntry(hostAddress, startTime, startTimeInNano, query, "cloudant");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpCloudantFindOnEntry", "Error in dumping method entry.", e);
    }
  }

  /**
   * Entry hook for the other Cloudant calls. The verb in the key comes from the method name as
   * mapped by createQueryForCloudant.
   */
  public static void dumpCloudantMethodOnEntry(String methodName, URI uriObj, String dbName, Object obj) {

    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String query = "";

      String hostAddress = uriObj.toString();

      if (null == dbName)
        return;

      query = createQueryForCloudant(dbName, obj, methodName);

      hostAddress = NDBackendManager.generateBackendNameForNoSQLDB(hostAddress, "cloudant");

      dumpDBCallOutForNoSQLDBEntry(hostAddress, startTime, startTimeInNano, query, "cloudant");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpCloudantMethodOnEntry", "Error in dumping method entry.", e);
    }
  }

  /**
   * Maps a Bigtable method name by case-sensitive substring, checked in the order put, get,
   * delete. The first match wins, so a name containing both "get" and "delete" becomes GET, and
   * any other name stays unchanged. Example: table "events" with "getRow" gives "events_GET", and
   * with "readRows" gives "events_readRows".
   */
  private static String createQueryForBigTable(String tableName, String methodName) {

    if (methodName.contains("put"))
      methodName = "PUT";
    else if (methodName.contains("get"))
      methodName = "GET";
    else if (methodName.contains("delete"))
      methodName = "DELETE";

    String bigTableQuery;
    bigTableQuery = tableName + "_" + methodName;

    return bigTableQuery;
  }

  /**
   * Entry hook for Bigtable calls. The backend name is built from the table, project, instance,
   * host and port, and the key from the table plus the mapped method name. No document text is
   * ever added.
   */
  public static void dumpBigTableMethodOnEntry(String tableName, String projectid, String instanceid, String host, int port, String methodName) {

    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String query = "";
      String backendName = "";

      if (null == tableName)
        return;

      query = createQueryForBigTable(tableName, methodName);

      backendName = NDBackendManager.generateBigTableBackendName(tableName, projectid, instanceid, host, port);

      dumpDBCallOutForNoSQLDBEntry(backendName, startTime, startTimeInNano, query, "bigTable");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpBigTableMethodOnEntry", "Error in dumping method entry.", e);
    }
  }

  /**
   * Entry hook for BigQuery. The SQL text passed in is used as the key itself, upper-cased later,
   * and the backend is named from the project ID alone.
   */
  public static void dumpBigQueryMethodOnEntry(String projectid, String query) {
    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      String backendName = "";

      // A null project ID ends the call after the depth was raised. The query text is not checked
      // here.
      if (null == projectid)
        return;

      backendName = NDBackendManager.generateBigQueryBackendName(projectid);

      dumpDBCallOutForNoSQLDBEntry(backendName, startTime, startTimeInNano, query, "bigQuery");
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpBigQueryMethodOnEntry", "Error in dumping method entry.", e);
    }
  }

  /**
   * Exit hook for Mongo, Cloudant, Bigtable and BigQuery callouts, paired with one of their entry
   * hooks on the same context. It lowers the depth and acts only when the depth reaches 0 and a
   * start time was saved. It then records the duration and clears the callout state.
   */
  public static void dumpDBCallOutRecordForNoSQLDBExit() {

    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      // decrementing DB from the start of query.
      NDSQLProcessor.handleDepthAtDBCallExit();
      // Nested exits return here, so only the exit that matches the outermost entry writes a
      // record. Example: depth 2 drops to 1 and returns; the outer exit drops it to 0 and
      // continues.
      if (NDTransactionManager.getContext().getBackendCallDepth() > 0)
        return;

      // A zero start time means no start was saved for this callout, so no record is written.
      if (0L == NDTransactionManager.getContext().getTierStartTime()) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpDBCallOutRecordForNoSQLDBExit", "Error in dumping method exit. NDTransactionManager.getContext().tlTierStartTime having value 0 hence not dumping Exit record data");
        return;
      }
      double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();

      duration = (long) (duration / 1000.00) / 1000.00;
      // true marks a completed call, whereas saveNoSQLDBThreadLocals passes false when it closes a
      // stale callout.
      NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, true);
      long relativeStartTime = (NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      int relativeStartTimeInSec = (int) relativeStartTime / 1000;
      // Example: with a threshold of 5 and a call of 2.345 ms, the grouped counters are updated. A
      // call of 12 ms instead appends its own record with the saved query ID and backend type.
      if (NDSettings.ndSQLSettings.groupedQueryThreshold > duration) {
        NDSQLProcessor.GroupedQueryCounters groupedQueryObj = NDTransactionManager.getContext().getGroupedQueryObj();
        String backendName = NDTransactionManager.getContext().getTierBackendName();

        if (null == groupedQueryObj) {
          int bID = NDBackendMonitor.getBackendMetaId(backendName);
          int backendtype = NDTransactionManager.getContext().getTierBackendType();
            groupedQueryObj = new NDSQLProcessor.GroupedQueryCounters(bID, backendtype);

          NDTransactionManager.getContext().setGroupedQueryObj(groupedQueryObj);
          NDSQLProcessor.appendGroupedQueryRecordAtFirstTime(bID, duration, NDTransactionManager.getContext().getTierBackendType(), 7, relativeStartTimeInSec, 0L);
        }
        groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);
      } else {

          NDSQLProcessor.appendDBCallOutInfoInSeqBlob(NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), relativeStartTimeInSec, 0L);

      }
      // The NoSQL clear variant is used here and by the DynamoDB exit, while the Jedis exit uses
      // clearAllCalloutThreadLocals.
      NDSys.clearAllCalloutThreadLocalsInNoSQLDBCase();
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpDBCallOutRecordForNoSQLDBExit", "Error in dumping DBCallOut Record For MongoDB Exit.", e);
    }
  }



  /**
   * The prepared filter list is checked after the depth was raised. A filtered method name
   * therefore stores no start, but its exit still lowers the depth.
   */
  public static void dumpJedisCalloutData(String host,int port, String methodName) {
    //Called at the start of a Redis callout; records the start time and the backend info in thread locals.
    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      // Increment the DB call depth
      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      if (dbCallDepth != 1)
        return;
      
      // The method name must match a list entry exactly. A match returns before any start time is
      // taken.
      if (NDSettings.ndSQLSettings.SQLPreparedQueryFilterList.contains(methodName)) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Pepared Redis query filtered. Query/Method Name = " + methodName);
        }
        return;
      }

      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "getStartTime called. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());

      // When no method name is given, the query ID stays 1. Otherwise the upper-cased, escaped
      // method name is registered as a prepared query and its ID is used.
      long sqlID = 1; // Default case
      if (null != methodName) {
        StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
        sb.setLength(0);
        NDSQLProcessor.escapeHTML(sb, methodName.toUpperCase());
        String escapeNoSql = sb.toString();
        sqlID = NDSQLProcessor.checkAndProcessPreparedQuery(escapeNoSql);
      }

      handleJedisCallOutCase(startTime, startTimeInNano, sqlID,host,port);

    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpJedisCalloutData", "Error in dumping call out record.", e);
    }
  }

  /**
   * Names the Redis backend from the host and port, then stores the start times, name, Redis type
   * and query ID through saveBackendInfoInThreadLocal. Errors are logged and leave whatever state
   * had already been stored.
   */
  private static void handleJedisCallOutCase(long startTime, long startTimeInNano, long sqlId,String host,int port) {
    if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
      NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJedisCallOutCase called.");
    }

    try {
      // Concatenating with "" turns a null result from generateRedisBackendName into the text
      // "null" instead of a null name.
      String backendName = ""+ NDBackendManager.generateRedisBackendName(host, port);
      NDSQLProcessor.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, NDBackendManager.TYPE_BACKEND_REDIS, sqlId);
      if (NDBackendMonitor.getBackendMonTraceLevel() > 2) {
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "handleJedisCallOutCase called save threadlocal having value" + NDTransactionManager.getContext().getTierBackendName());
      }

    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "handleJedisCallOutCase", "Exception occurred while handling  callout case.", e);
    }
  }

  /*
   * This function is called from the function exit of java/jedis APIs
   */
  public static void dumpCallOutRecordForJedisExit() {
    // The steps mirror the NoSQL exit: lower the depth, stop if still nested or if no start was
    // saved, then record the duration as grouped or individual.
    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;
      // decrement the depth and return if still inside a nested call
      NDSQLProcessor.handleDepthAtDBCallExit();
      if (NDTransactionManager.getContext().getBackendCallDepth() > 0)
        return;

      // If tlTierStartTime is not having value it means that method entry is not captured so Come out of the function 
      if (0L == NDTransactionManager.getContext().getTierStartTime()) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor",  "dumpCallOutRecordForJedisExit", "Error in dumping method exit. NDTransactionManager.getContext().tlTierStartTime having value 0 hence not dumping Exit record data");
        return;
      }

      // Example: 870,400 ns gives 870.4, the long cast cuts it to 870, and the division gives 0.87
      // ms.
      double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
      // Convert nanosec to millisec.
      duration = (long) (duration / 1000.00) / 1000.00;
      NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, true);
      long relativeStartTime = (NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      int relativeStartTimeInSec = (int) relativeStartTime / 1000;
      
      // Short calls go to the grouped counters, with updateCounters passed false as in the NoSQL
      // exit. Longer calls append their own record.
      if (NDSettings.ndSQLSettings.groupedQueryThreshold > duration) {
        NDSQLProcessor.GroupedQueryCounters groupedQueryObj = NDTransactionManager.getContext().getGroupedQueryObj();
        String backendName = NDTransactionManager.getContext().getTierBackendName();

        if (null == groupedQueryObj) {
          int bID = NDBackendMonitor.getBackendMetaId(backendName);
          int backendtype = NDTransactionManager.getContext().getTierBackendType();
            groupedQueryObj = new NDSQLProcessor.GroupedQueryCounters(bID, backendtype);

          NDTransactionManager.getContext().setGroupedQueryObj(groupedQueryObj);
          NDSQLProcessor.appendGroupedQueryRecordAtFirstTime(bID, duration, NDTransactionManager.getContext().getTierBackendType(), 7, relativeStartTimeInSec, 0L);
        }
        groupedQueryObj.getGroupedQueryCalloutCounterObj().updateCounters(duration, false);
      } else {
          NDSQLProcessor.appendDBCallOutInfoInSeqBlob(NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), relativeStartTimeInSec, 0L);

      }
      // Jedis callouts are cleared with clearAllCalloutThreadLocals, not with the NoSQL variant
      // that the other exit hooks use.
      NDSys.clearAllCalloutThreadLocals();
    } catch (Exception e) {
      if (NDSys.bciTraceLevel > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "dumpCallOutRecordForJedisExit", "Error in dumping method exit.", e);
    }
  }
  /**
   * Entry hook for DynamoDB requests. The operation and table are read by reflection:
   * getOriginalRequest on the given object, then that request's simple class name and its
   * getTableName. Each lookup can fail separately; a failure is logged and leaves its part null.
   */
  public static void handleDynamoDBAtEntry(Object req) {
    String OperName = null;
    String tableName = null;
    // sqlID starts at -1 and is replaced only when a key is built.
    long sqlID = -1;
    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;
      

      // Increment the DB call depth
      int dbCallDepth = NDTransactionManager.getContext().getBackendCallDepth();
      NDTransactionManager.getContext().setBackendCallDepth(++dbCallDepth);
      // Nested calls log and return at this point, so only the outermost request saves backend
      // info.
      if (dbCallDepth != 1) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1) {
          NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Returning without saving threadLocalInfo");
        }
        return;
      }
      
      // Capture the start time
      long startTime = System.currentTimeMillis();
      long startTimeInNano = System.nanoTime();

      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "StartTime captured. After incrementing DB depth, tlDBCallDepth=" + NDTransactionManager.getContext().getBackendCallDepth() + " NDTransactionManager.getContext().tlLogCompleteFlowPath= " + NDSys.getThreadLocalLogCompleteFlowPath() + " seqNumber=" + NDSys.getThreadLocalSeqNumber() + " flowpathID=" + NDSys.getTrxId() + " testRunnumber=" + Server.TestRunIDValue + " Local TR=" + NDTransactionManager.getContext().getTestRunNumber());
      // operation name is the simple class name of the original request
      Object originalReq = null;
      try{
          // getMethod finds only public methods, so the request type must expose a public
          // getOriginalRequest. Any failure, including a null result that throws at getClass,
          // leaves OperName null.
          Method getOriginalRequest = req.getClass().getMethod("getOriginalRequest");
          originalReq = getOriginalRequest.invoke(req);
          OperName = originalReq.getClass().getSimpleName();
      }catch(Exception e){
        if (NDSys.getEnableBCIErrorlog() > 0)
          NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "handleDynamoDBAtEntry", "Error while getting Operation Name.", e);
      }
      
      // The table name is looked up only when the original request was found.
      if(null != originalReq){
        // table name -- use method invoker
        try{
         Method getTableName = originalReq.getClass().getMethod("getTableName");
         tableName = (String)getTableName.invoke(originalReq);
        }catch(Exception e){
          if (NDSys.getEnableBCIErrorlog() > 0)
            NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "handleDynamoDBAtEntry", "Error while getting Table name.", e);
        }
      }
      
      // Key format: "table:<name>" followed by " operation:<class>", for example "table:Orders
      // operation:PutItemRequest". With only the operation known, the key starts with a space. The
      // key is upper-cased below.
      StringBuilder query = new StringBuilder();
      if(null != tableName)
        query.append("table:"+tableName);
      if(null != OperName)
        query.append(" operation:"+OperName);
      
      // With neither part known, the method returns after raising the depth and saves no start.
      if (query.length() == 0) {
        return;
      }
      StringBuilder sb = NDTransactionManager.getContext().getSqlRecord();
      sb.setLength(0);
      NDSQLProcessor.escapeHTML(sb, query.toString().toUpperCase());
      String escapeSql = sb.toString();
      // The key is registered as a non-prepared query, and its ID is what the exit record carries
      // as the backend sub type.
      sqlID = NDSQLProcessor.checkAndProcessNonPreparedQuery(escapeSql);
      // At entry the backend is named DYNAMODB. The exit hook replaces this name with one built
      // from the endpoint URI before recording.
      String backendName = "DYNAMODB";
      NDSQLProcessor.saveBackendInfoInThreadLocal(startTime, startTimeInNano, backendName, NDBackendManager.TYPE_BACKEND_DYNAMO_DB, sqlID);   
      if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
        NDListener.logBCITrace(Server.TestRunIDValue, "", "", "Query = " + query + " ,Query ID = " + sqlID);
 
    } catch (Exception e) {
      if (NDSys.getEnableBCIErrorlog() > 0)
        NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "handleDynamoDBAtEntry", "Error while handling callout for DynamoDB", e);
    }
  }
  
  /**
   * Exit hook for DynamoDB. After the usual depth and start-time checks, it names the backend from
   * the URI's host and port and stores that name. It then always appends an individual callout
   * record, without the grouped-counter path that the other exits use.
   */
  public static void handleDynamoDBAtExit(URI uri) {
    try {
      if (!NDSQLProcessor.validateDBConditions())
        return;

      NDSQLProcessor.handleDepthAtDBCallExit();
      if (NDTransactionManager.getContext().getBackendCallDepth() > 0)
        return;
      
      if (0L == NDTransactionManager.getContext().getTierStartTime()) {
        if (NDSettings.ndSQLSettings.sqlTraceLevel > 1)
          NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "handleDynamoDBAtExit", "Error in dumping Callout at exit. NDTransactionManager.getContext().tlTierStartTime having value 0 hence not dumping Callout record");
        return;
      }
      
      // java.net.URI.getPort returns -1 when the URI has no explicit port, so that value reaches
      // generateDynamoBackendName for such URIs.
      String backendName = "" + NDBackendManager.generateDynamoBackendName(uri.getHost(), uri.getPort());
            
      NDTransactionManager.getContext().setTierBackendName(backendName);

      double duration = System.nanoTime() - NDTransactionManager.getContext().getTierStartTimeInNano();
      // Convert nanosec to millisec.
      duration = (long) (duration / 1000.00) / 1000.00;
      NDBackendMonitor.updateBackendMonitoringData(NDTransactionManager.getContext().getTierBackendName(), duration, true);
      long relativeStartTime = (NDTransactionManager.getContext().getTierStartTime() - Server.cavEpochDiffTime - NDTransactionManager.getContext().getFlowPathTimeStampInMS());
      // The start offset is computed as in the other exits: milliseconds from the flow path's
      // timestamp, then divided by 1000 into whole seconds.
      int relativeStartTimeInSec = (int) relativeStartTime / 1000;

        NDSQLProcessor.appendDBCallOutInfoInSeqBlob(NDTransactionManager.getContext().getTierBackendName(), duration, NDTransactionManager.getContext().getBackendSubType(), NDTransactionManager.getContext().getTierBackendType(), relativeStartTimeInSec, 0L);

      // The log and the net-havoc call below run after the callout state has been cleared.
      NDSys.clearAllCalloutThreadLocalsInNoSQLDBCase();
      if (NDSys.getBCITrace() > 3)
        NDListener.logBCITrace(Server.TestRunIDValue, "NDNoSQLProcessor", "handleDynamoDBAtExit", "BackendName" + NDTransactionManager.getContext().getTierBackendName() + "Host Name " + NDTransactionManager.getContext().getHost());

    // Passes the outbound delay type, with the context's backend name and host, to
    // applyNetHavocOutbound, as saveNoSQLDBThreadLocals does at entry. A failure is logged only
    // when the BCI error log is enabled.
    NDNetHavocMonitor.applyNetHavocOutbound(NDNetHavocMonitor.HavocType.OutBoundService_Delay, NDTransactionManager.getContext().getTierBackendName(), NDTransactionManager.getContext().getHost());
  } catch (Exception e) {
    if (NDSys.getEnableBCIErrorlog() > 0)
      NDListener.logBCIError(Server.TestRunIDValue, "NDNoSQLProcessor", "handleDynamoDBAtExit", "Error while handling callout for DynamoDB", e);
  }
  }


}
