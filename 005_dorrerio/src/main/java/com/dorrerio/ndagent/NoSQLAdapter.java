/*
 * Rewrites the bytecode of selected NoSQL client classes so that calls into MongoDB, Redis through
 * Jedis, Cloudant, Bigtable, BigQuery and DynamoDB report to static hooks in NDNoSQLProcessor and
 * related classes. NoSQLAdapter sits in an ASM ClassVisitor chain. visit records the class name
 * and package. visitMethod builds a class-qualified name with descriptor for each method and picks
 * at most one inner processor to wrap that method's writer. A processor may inject an entry call
 * at the start of the code, calls before each return or throw, and a catch-all Throwable handler
 * that it appends in visitMaxs; the handler either passes the exception to reporting hooks and
 * falls through to a default return, or rethrows it. The processors read the outer fields
 * class_name, packageName and mname, so visit and visitMethod must run for the same class and
 * method before any processor visits code.
 */
package com.dorrerio.ndagent;

import com.dorrerio.ndutils.NDHelper;
import com.dorrerio.ndutils.NDNoSQLProcessor;
import com.dorrerio.org.objectweb.asm.ClassVisitor;
import com.dorrerio.org.objectweb.asm.Label;
import com.dorrerio.org.objectweb.asm.MethodVisitor;
import com.dorrerio.org.objectweb.asm.Opcodes;
import com.dorrerio.org.objectweb.asm.Type;

/**
 * Holds per-class state that its non-static inner processors read through the enclosing instance.
 * visit must come before the first visitMethod, because every routing decision is built from
 * class_name. One instance follows one class through the chain.
 */
public class NoSQLAdapter extends ClassVisitor implements Opcodes {

	/**
	 * Dotted form of the visited class, e.g. redis/clients/jedis/Jedis becomes
	 * redis.clients.jedis.Jedis; visitMethod prefixes it to each method name to build the routing
	 * string.
	 */
	private String class_name;
	/**
	 * The same class name in the internal, slash-separated form that visit receives.
	 */
	private String className;
	/**
	 * Internal name of the visited class's package; DBMethodProcessorForNewMongoDBQueries appends
	 * /MongoCollectionImpl to it to name the owner of its getNamespace calls. Example:
	 * a/b/MongoCollectionImpl gives a/b.
	 */
	private String packageName;


	/**
	 * mname belongs to this adapter, so a class transformed on another thread cannot overwrite it,
	 * and is overwritten on each visitMethod. The processors read it only while building a method.
	 */
	private String mname="";
	/**
	 * Receives the index of a long local that the MongoDB, DynamoDB, Cloudant, Bigtable, NewMongo
	 * and BigQuery processors reserve in visitCode; since it lives on the outer adapter, each of
	 * those visitCode calls overwrites it.
	 */
	private int startTime;
	/**
	 * Operation labels passed as the last argument of NDNoSQLProcessor.dumpMongoDBQuery, one per
	 * MongoCollectionImpl operation; the synchronous and asynchronous overloads of an operation
	 * pass the same label. They are static and no code in this class reassigns them.
	 */
	private static String cmdnameInsert = "_INSERT ";

	private static String cmdnameReplaceOne = "_REPLACEONE ";
	private static String cmdnameDelete = "_DELETE ";

	private static String cmdnameFindOneAndDelete = "_FINDONEANDDELETE ";
	private static String cmdnameCount = "_COUNT ";
	private static String cmdnameFindOneAndUpdate = "_FINDONEANDUPDATE ";

	/**
	 * Unlike the other labels this one has no trailing space; only the executeSingleWriteRequest
	 * branch uses it.
	 */
	private static String cmdnameWriteSingleRequest = "_WRITESINGLEREQUEST";
	private static String cmdnameUpdate = "_UPDATE ";
	private static String cmdnameFindOneAndReplace = "_FINDONEANDREPLACE ";

	/**
	 * Return-kind codes that each processor's setReturnTypeMethod stores in methRetType and its
	 * addReturnStatementInFinally reads to choose a zero-like constant and matching return opcode.
	 * A void descriptor, or any character not listed, yields the unnamed code 5, which reaches the
	 * plain RETURN default.
	 */
	private static final int RTYPE_OBJECT = 0;
	private static final int RTYPE_INT_CHAR_BYTE_SHORT_BOOL = 1;
	private static final int RTYPE_LONG = 2;
	private static final int RTYPE_FLOAT = 3;
	private static final int RTYPE_DOUBLE = 4;

	/**
	 * Passes every event on to cv; the overrides below forward too, so the class is copied
	 * unchanged except for the method writers that visitMethod wraps.
	 */
	public NoSQLAdapter(int api, ClassVisitor cv) {
		super(api, cv);
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		cv.visit(version, access, name, signature, superName, interfaces);
		// Computed once per class and reused by every visitMethod call that follows.
		class_name = name.replace('/', '.');
		className = name;
		// Everything before the last '/' of the internal name. A name with no '/' makes
		// lastIndexOf return -1 and substring(0, -1) throw StringIndexOutOfBoundsException, so the
		// adapter expects classes that sit inside a package.
		packageName = name.substring(0, name.lastIndexOf("/")) ;
	}

	/**
	 * Chooses the instrumentation for one method by testing fqname against the supported client
	 * APIs in a fixed order; the first matching branch wins and a method matching none keeps the
	 * plain writer from cv. Each branch also rejects constructors through the <init> check, so no
	 * injected code runs inside a constructor.
	 */
	@Override
	public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
		// The next visitor's writer is obtained first, so the method is still emitted; a matching
		// branch only wraps this writer in a processor that adds instructions as the code passes
		// through.
		MethodVisitor methodVisitor = cv.visitMethod(access, name, desc, signature, exceptions);
		// mname always holds the name and descriptor of the method most recently
		// passed to visitMethod. Example: "drop()V", giving fqname
		// "com.mongodb.DBCollection.drop()V".
		mname = name + desc;
		
		// Example: class_name redis.clients.jedis.Jedis and mname
		// get(Ljava/lang/String;)Ljava/lang/String; give
		// redis.clients.jedis.Jedis.get(Ljava/lang/String;)Ljava/lang/String;, which the first
		// branch takes if filterJedisCommands accepts the name part.
		String fqname = class_name + "." +  mname;		
		// The prefix also matches any class whose dotted name merely begins with
		// redis.clients.jedis.Jedis; NDNoSQLProcessor.filterJedisCommands, given only name and
		// descriptor, decides which methods of such a class are wrapped.
		if (fqname.startsWith("redis.clients.jedis.Jedis") && NDNoSQLProcessor.filterJedisCommands(mname) && (!mname.contains("<init>("))){
			methodVisitor = new DBMethodProcessorForJedis(fqname, name, access, desc, methodVisitor);
		} else if (fqname.startsWith("redis.clients.jedis.BinaryJedis" ) && NDNoSQLProcessor.filterJedisCommands(mname) && (!mname.contains("<init>("))) {
			methodVisitor = new DBMethodProcessorForJedis(fqname, name, access, desc, methodVisitor);
		} else if ((fqname.startsWith("redis.clients.jedis.Connection.sendCommand(Lredis/clients/jedis/Protocol$Command;[[B)Lredis/clients/jedis/Connection;") ||
				fqname.startsWith("redis.clients.jedis.Protocol.process(Lredis/clients/util/RedisInputStream;)Ljava/lang/Object;")) && (!mname.contains("<init>("))) {
					// Connection.sendCommand and Protocol.process are matched by full signature
					// and share one processor, which opens a record on entry to sendCommand and
					// closes it when process returns or throws.
					methodVisitor = new DBMethodProcessorForCommonJedis(fqname, name, access, desc, methodVisitor);
		} else if (fqname.startsWith("com.mongodb.DBCollection.insert([Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;")||
				fqname.startsWith("com.mongodb.DBCollection.insert(Ljava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;") ||
				fqname.startsWith("com.mongodb.DBCollection.find(") || 
				fqname.startsWith("com.mongodb.DBCollection.update(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;") || 
				fqname.startsWith("com.mongodb.DBCollection.update(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Ljava/lang/Boolean;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;") ||
				fqname.startsWith("com.mongodb.DBCollection.remove(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;") ||
				fqname.startsWith("com.mongodb.DBCollection.remove(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionRemoveOptions;)Lcom/mongodb/WriteResult;") ||
				fqname.startsWith("com.mongodb.DBCollection.findOne(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;") || 
				fqname.startsWith("com.mongodb.DBCollection.findOne(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionFindOptions;)Lcom/mongodb/DBObject;") ||
				fqname.startsWith("com.mongodb.Mongo.execute(") || fqname.startsWith("com.mongodb.DB")) {

			// The last test, a bare com.mongodb.DB prefix, covers every non-constructor method of
			// com.mongodb.DB, DBCollection and any other class whose name starts that way, so the
			// wrapped methods are not limited to the signatures listed. Which of them get entry
			// and exit calls is decided again inside the processor; the others get only the
			// Throwable handler.
			if (!mname.contains("<init>("))
				methodVisitor = new DBMethodProcessorForMongoDBQueries(fqname, name, access, desc, methodVisitor);
			
		}else if (fqname.startsWith("com.cloudant.client.org.lightcouch.CouchDatabaseBase.find(Ljava/lang/String;)Ljava/io/InputStream;") ||
				fqname.startsWith("com.cloudant.client.org.lightcouch.CouchDatabaseBase.save(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;") ||
				fqname.startsWith("com.cloudant.client.org.lightcouch.CouchDatabaseBase.post(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;") ||
				fqname.startsWith("com.cloudant.client.org.lightcouch.CouchDatabaseBase.post(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;") ||
				fqname.startsWith("com.cloudant.client.org.lightcouch.CouchDatabaseBase.update(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;") ||
				fqname.startsWith("com.cloudant.client.org.lightcouch.CouchDatabaseBase.remove(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;")){
			
			// Only the CouchDatabaseBase find, save, post, update and remove signatures reach the
			// Cloudant processor; each has a single reference parameter in slot 1, which its entry
			// code loads.
			if (!mname.contains("<init>("))
				methodVisitor = new DBMethodProcessorForCloudantQueries(fqname, name, access, desc, methodVisitor);
			
		}else if (fqname.startsWith("com.google.cloud.bigtable.hbase.BigtableTable.get(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;") ||
				fqname.startsWith("com.google.cloud.bigtable.hbase.BigtableTable.put(Lorg/apache/hadoop/hbase/client/Put;)V")||
				fqname.startsWith("com.google.cloud.bigtable.hbase.BigtableTable.delete(Lorg/apache/hadoop/hbase/client/Delete;)V")){
			
			// BigtableTable get, put and delete are matched by full signature; on entry the
			// processor reads the table name and the connection options from the same object.
			if (!mname.contains("<init>("))
				methodVisitor = new DBMethodProcessorForBigTableQueries(fqname, name, access, desc, methodVisitor);
			
		}else if (fqname.startsWith("com.google.api.services.bigquery.Bigquery$Jobs.query(Ljava/lang/String;Lcom/google/api/services/bigquery/model/QueryRequest;)Lcom/google/api/services/bigquery/Bigquery$Jobs$Query;")){
			
			// Only Bigquery$Jobs.query taking a String and a QueryRequest is instrumented; its
			// entry code reads both parameters from slots 1 and 2.
			if (!mname.contains("<init>("))
				methodVisitor = new DBMethodProcessorForBigQuery(fqname, name, access, desc, methodVisitor);
			
		}else if (fqname.contains("MongoCollectionImpl.execute")){
			
			// contains instead of startsWith matches MongoCollectionImpl in whatever package it
			// sits, for every method whose name starts with execute; the processor then uses
			// packageName to call back into that class.
			if (!mname.contains("<init>("))
				methodVisitor = new DBMethodProcessorForNewMongoDBQueries(fqname, name, access, desc, methodVisitor);
			
		}else if (fqname.contains("com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient")) {
			
			// Every non-constructor method of any class whose name contains AmazonDynamoDBClient
			// gets the wrapper, but only doInvoke with a Request first parameter receives entry
			// and exit calls.
			if (!mname.contains("<init>("))
				methodVisitor = new DBMethodProcessorForDynamoDBQueries(fqname, name, access, desc, methodVisitor);
		}
		// Either cv's writer or a single processor around it; no method is wrapped twice by this
		// adapter.
		return methodVisitor;
	}

	/**
	 * Only forwards: the adapter adds no fields or methods, and every injected call targets an
	 * existing static hook or the client library's own methods.
	 */
	@Override
	public void visitEnd() {
		cv.visitEnd();
	}

	/**
	 * Instruments the legacy driver's DBCollection, DB and Mongo methods. visitCode pushes the
	 * collection's full name, for some methods the first argument, the server address and for some
	 * the method name, then calls the NDNoSQLProcessor hook whose descriptor matches that stack.
	 * visitInsn adds dumpDBCallOutRecordForNoSQLDBExit before each return or throw of the same
	 * methods, and visitMaxs appends the Throwable handler and default return.
	 */
	private class DBMethodProcessorForMongoDBQueries extends TryCatchLocalAdapter {

		
		/**
		 * Bound the catch-all region: dTryBlockStart is placed in visitCode before any injected
		 * call, dTryBlockEnd after the last original instruction, dhandler at the handler code and
		 * dCatchBlockEnd at the default return the handler can jump to. They are created per
		 * instance, so each wrapped method has its own set.
		 */
		private final Label dTryBlockStart = new Label();
		private final Label dTryBlockEnd = new Label();
		private final Label dhandler = new Label();
		private final Label dCatchBlockEnd = new Label();

		/**
		 * Slot index from newLocal, taken while the object is being built because field
		 * initializers run right after the super constructor call; the handler stores the caught
		 * Throwable here and reloads it on either of its two paths.
		 */
		private int throwableObj = newLocal(Type.LONG_TYPE);

	
		/**
		 * Starts as RTYPE_OBJECT and is replaced in the constructor by setReturnTypeMethod, before
		 * any visit call can read it.
		 */
		private int methRetType = RTYPE_OBJECT;

		/**
		 * Class-qualified name plus descriptor from visitMethod; visitCode and visitInsn compare
		 * it to choose the entry and exit calls.
		 */
		private String fq_method_name;
		/**
		 * Plain method name without descriptor, e.g. getCount, pushed as the operation name by the
		 * two branches that report one.
		 */
		private String mname;

		/**
		 * super must come first, so desc is classified only afterwards; fqmname, methodName and
		 * desc all describe the same method, as visitMethod passes them together.
		 */
		public DBMethodProcessorForMongoDBQueries(String fqmname, String methodName, int access, String desc, MethodVisitor mv) {
			super(Opcodes.ASM7, access, methodName, desc, mv);
			setReturnTypeMethod(desc);
			fq_method_name = fqmname;
			mname = methodName;
		}

		/**
		 * Classifies the return type by the character after ')'. Example: ()J has ')' at index 1,
		 * so index 2 holds 'J' and the result is RTYPE_LONG; (I)V gives 'V', which reaches the
		 * default and yields 5. An exception leaves the RTYPE_OBJECT set first.
		 */
		private void setReturnTypeMethod(String desc) {
			methRetType = RTYPE_OBJECT;
			try {
				// 41 is the character code of ')'. A desc without one gives indexOf -1, so the
				// read falls on index 0.
				int rTypeStartIdx = desc.indexOf(41) + 1; //rightParenIndex + 1
				char firstChar = desc.charAt(rTypeStartIdx);

				switch (firstChar) {
				case 'J': methRetType = RTYPE_LONG;
				break;
				case 'Z': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'B': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'C': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'S': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'I': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'F': methRetType = RTYPE_FLOAT;
				break;
				case 'D': methRetType = RTYPE_DOUBLE;
				break;
				// Object and array returns share RTYPE_OBJECT, so on the handler path both return
				// null.
				case 'L': methRetType = RTYPE_OBJECT;
				break;
				case '[': methRetType = RTYPE_OBJECT;
				break;
				default:
					methRetType = 5; //Return or V
				}

			} catch (Exception e) {
				// Reached when desc is null or empty; methRetType keeps RTYPE_OBJECT and the trace
				// is printed only when the log level exceeds 5.
				if(NDHelper.logLevel > 5)
					e.printStackTrace();
			}

		}

		/**
		 * Runs once, before the first original instruction, so everything emitted here precedes
		 * the method body.
		 */
		@Override
		public void visitCode() {
			super.visitCode();
			// Reserves a long local and records its index in the outer startTime field.
			startTime = newLocal(Type.LONG_TYPE);
			Label startLabel = new Label();
			mv.visitLabel(startLabel);
			// Placed ahead of the injected entry calls, so getFullName, getAddress and the hook
			// calls below all lie inside the range the appended Throwable handler covers.
			mv.visitLabel(dTryBlockStart);
			
			// The entry calls sit between this call and addCatchBlockOnMethodEntry; both are
			// TryCatchLocalAdapter methods and both receive the raw next visitor mv.
			super.addTryBlockOnMethodEntry(mv);
			
			// Slot 0 is this and slot 1 the first parameter, as these are instance methods. The
			// stack becomes full collection name, the DBObject array, then the address reached
			// through getDB().getMongo().getAddress(), which is the order the hook descriptor
			// lists.
			if (fq_method_name.equals("com.mongodb.DBCollection.insert([Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;")) {
				// load this
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getFullName", "()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, 1);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getDB", "()Lcom/mongodb/DB;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DB", "getMongo", "()Lcom/mongodb/Mongo;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/Mongo", "getAddress","()Lcom/mongodb/ServerAddress;");
				// The hook consumes all three values and returns void, so the operand stack is
				// empty again when the original body starts.
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBInsertOnEntry", "(Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Object;)V");
			} else if (fq_method_name.equals("com.mongodb.DBCollection.insert(Ljava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;")) {
				// load this
				mv.visitVarInsn(ALOAD, 0);
				// Same sequence as the array overload; only the hook descriptor differs, taking a
				// List as its second argument.
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getFullName", "()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, 1);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getDB", "()Lcom/mongodb/DB;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DB", "getMongo", "()Lcom/mongodb/Mongo;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/Mongo", "getAddress","()Lcom/mongodb/ServerAddress;");
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBInsertOnEntry", "(Ljava/lang/String;Ljava/util/List;Ljava/lang/Object;)V");
			} else if ((fq_method_name.equals("com.mongodb.DBCollection.update(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;")) 
					|| fq_method_name.equals("com.mongodb.DBCollection.update(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Ljava/lang/Boolean;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;")){

				// load this
				mv.visitVarInsn(ALOAD, 0);
				// Both update overloads pass the first parameter, the query DBObject in slot 1,
				// between the full name and the address.
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getFullName", "()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, 1);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getDB", "()Lcom/mongodb/DB;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DB", "getMongo", "()Lcom/mongodb/Mongo;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/Mongo", "getAddress","()Lcom/mongodb/ServerAddress;");
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBUpdateOnEntry", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)V");
			}else if (fq_method_name.equals("com.mongodb.DBCollection.remove(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;") ||
					fq_method_name.equals("com.mongodb.DBCollection.remove(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionRemoveOptions;)Lcom/mongodb/WriteResult;")) {

				// The remove overloads pass no parameter value, only the full name and the server
				// address.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getFullName", "()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getDB", "()Lcom/mongodb/DB;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DB", "getMongo", "()Lcom/mongodb/Mongo;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/Mongo", "getAddress","()Lcom/mongodb/ServerAddress;");
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBRemoveOnEntry", "(Ljava/lang/String;Ljava/lang/Object;)V");

			}else if (fq_method_name.equals("com.mongodb.DBCollection.findOne(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;") ||
					fq_method_name.equals("com.mongodb.DBCollection.findOne(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionFindOptions;)Lcom/mongodb/DBObject;")) {

				// findOne with or without options reports the same two values as remove. The find(
				// prefix tested next would not catch findOne in any case, because it requires '('
				// right after find.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getFullName", "()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getDB", "()Lcom/mongodb/DB;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DB", "getMongo", "()Lcom/mongodb/Mongo;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/Mongo", "getAddress","()Lcom/mongodb/ServerAddress;");					
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBFindOneOnEntry", "(Ljava/lang/String;Ljava/lang/Object;)V");

			}else if (fq_method_name.startsWith("com.mongodb.DBCollection.find(")) {

				// Covers every overload named exactly find, whatever its parameters; findOne,
				// findAndModify and other names that only begin with find fail the '(' test.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getFullName", "()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getDB", "()Lcom/mongodb/DB;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DB", "getMongo", "()Lcom/mongodb/Mongo;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/Mongo", "getAddress","()Lcom/mongodb/ServerAddress;");
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBFindOnEntry", "(Ljava/lang/String;Ljava/lang/Object;)V");

			}else if (fq_method_name.startsWith("com.mongodb.DB.createCollection(")) {
				// load collection name, then this
				mv.visitVarInsn(ALOAD, 1);
				// DB has no getDB step: the stack holds the first parameter, then
				// this.getMongo().getAddress().
				mv.visitVarInsn(ALOAD, 0);				
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DB", "getMongo", "()Lcom/mongodb/Mongo;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/Mongo", "getAddress","()Lcom/mongodb/ServerAddress;");
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBcreateCollectionOnEntry", "(Ljava/lang/String;Ljava/lang/Object;)V");


			} else if (fq_method_name.startsWith("com.mongodb.Mongo.execute(")) {		
				// load this
				mv.visitVarInsn(ALOAD, 0);				
				// Mongo.execute overloads report only the server address of this.
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/Mongo", "getAddress","()Lcom/mongodb/ServerAddress;");
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBExecuteEntry", "(Ljava/lang/Object;)V");
			} else if (fq_method_name.equals("com.mongodb.DBCollection.getCount(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionCountOptions;)J") ||
					fq_method_name.equals("com.mongodb.DBCollection.createIndex(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;)V") ||
					fq_method_name.equals("com.mongodb.DBCollection.findAndModify(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionFindAndModifyOptions;)Lcom/mongodb/DBObject;")) {

				//Pass dbobj. 
				mv.visitVarInsn(ALOAD, 0);
				// getCount, createIndex and findAndModify, like the methods of the next branch,
				// reach this processor only through the bare com.mongodb.DB prefix in visitMethod.
				// They pass full name, first parameter and address, followed by the method name,
				// matching the four-argument dumpMongoDBAtEntry.
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getFullName", "()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, 1);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getDB", "()Lcom/mongodb/DB;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DB", "getMongo", "()Lcom/mongodb/Mongo;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/Mongo", "getAddress","()Lcom/mongodb/ServerAddress;");
				// This pushes the field mname of this class, which shadows the outer field and
				// holds only the method name, such as "getCount", without the descriptor.
				mv.visitLdcInsn(mname);				
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBAtEntry", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/String;)V");

			} else if (fq_method_name.equals("com.mongodb.DBCollection.rename(Ljava/lang/String;Z)Lcom/mongodb/DBCollection;") ||
					fq_method_name.equals("com.mongodb.DBCollection.group(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;") ||
					fq_method_name.equals("com.mongodb.DBCollection.distinct(Ljava/lang/String;Lcom/mongodb/client/model/DBCollectionDistinctOptions;)Ljava/util/List;") ||
					fq_method_name.equals("com.mongodb.DBCollection.mapReduce(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;") || fq_method_name.equals("com.mongodb.DBCollection.aggregate(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;Z)Lcom/mongodb/Cursor;") ||
					fq_method_name.equals("com.mongodb.DBCollection.parallelScan(Lcom/mongodb/ParallelScanOptions;)Ljava/util/List;") ||
					fq_method_name.equals("com.mongodb.DBCollection.drop()V") || fq_method_name.equals("com.mongodb.DBCollection.dropIndex(Ljava/lang/String;)V")) {

				// These methods report full name, address and method name but no parameter;
				// drop()V, for example, has none to pass.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getFullName", "()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DBCollection", "getDB", "()Lcom/mongodb/DB;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/DB", "getMongo", "()Lcom/mongodb/Mongo;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/Mongo", "getAddress","()Lcom/mongodb/ServerAddress;");
				mv.visitLdcInsn(mname);
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBAtEntrywithoutDBObj", "(Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");
				
			}

			// Closes the entry section opened by addTryBlockOnMethodEntry; when no branch matched,
			// the two calls bracket no injected code.
			addCatchBlockOnMethodEntry(mv);
		}
		
		/**
		 * Sees each zero-operand instruction of the original body. Instructions emitted straight
		 * to mv, including the handler's ATHROW and the default return, do not pass through this
		 * override and so get no exit call.
		 */
		@Override
		public void visitInsn(int opcode) {		

		    // IRETURN through RETURN is the contiguous opcode range 172 to 177, every typed return
		    // plus void RETURN; with ATHROW, a throw in the body also closes the record.
		    if (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW)  {
		    	
		 		// Mirrors the entry branches of visitCode, so each method given an entry call also
		 		// gets the exit call; a method added to one list needs adding to the other. For
		 		// full signatures startsWith gives the same result as equals, because
		 		// fq_method_name ends with the descriptor.
		 		if (fq_method_name.startsWith("com.mongodb.DBCollection.insert([Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;") ||
						fq_method_name.startsWith("com.mongodb.DBCollection.insert(Ljava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;") ||
						fq_method_name.startsWith("com.mongodb.DBCollection.find(") ||
						fq_method_name.startsWith("com.mongodb.DBCollection.update(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;") || 
						fq_method_name.startsWith("com.mongodb.DBCollection.update(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Ljava/lang/Boolean;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;") ||
						fq_method_name.startsWith("com.mongodb.DBCollection.remove(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;)Lcom/mongodb/WriteResult;") ||
						fq_method_name.startsWith("com.mongodb.DBCollection.remove(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionRemoveOptions;)Lcom/mongodb/WriteResult;") ||
						fq_method_name.startsWith("com.mongodb.DBCollection.findOne(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;") || 
						fq_method_name.startsWith("com.mongodb.DBCollection.findOne(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionFindOptions;)Lcom/mongodb/DBObject;") ||
						fq_method_name.startsWith("com.mongodb.Mongo.execute(") || 
						fq_method_name.startsWith("com.mongodb.DB.createCollection(") || 
						fq_method_name.equals("com.mongodb.DBCollection.getCount(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionCountOptions;)J") ||
						fq_method_name.equals("com.mongodb.DBCollection.createIndex(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;)V") ||
						fq_method_name.equals("com.mongodb.DBCollection.findAndModify(Lcom/mongodb/DBObject;Lcom/mongodb/client/model/DBCollectionFindAndModifyOptions;)Lcom/mongodb/DBObject;") ||
						fq_method_name.equals("com.mongodb.DBCollection.rename(Ljava/lang/String;Z)Lcom/mongodb/DBCollection;") ||
						fq_method_name.equals("com.mongodb.DBCollection.group(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;") ||
						fq_method_name.equals("com.mongodb.DBCollection.distinct(Ljava/lang/String;Lcom/mongodb/client/model/DBCollectionDistinctOptions;)Ljava/util/List;") ||
						fq_method_name.equals("com.mongodb.DBCollection.mapReduce(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;") || 
						fq_method_name.equals("com.mongodb.DBCollection.aggregate(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;Z)Lcom/mongodb/Cursor;") ||
						fq_method_name.equals("com.mongodb.DBCollection.parallelScan(Lcom/mongodb/ParallelScanOptions;)Ljava/util/List;") ||
						fq_method_name.equals("com.mongodb.DBCollection.drop()V") || 
						fq_method_name.equals("com.mongodb.DBCollection.dropIndex(Ljava/lang/String;)V")) {	
			// The hook takes and leaves nothing, so a return value already on the stack, such as
			// the WriteResult before ARETURN, is still there when the return executes.
			mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpDBCallOutRecordForNoSQLDBExit", "()V");
			}
			
		}

			// The original instruction follows the injected call and goes through the superclass
			// rather than straight to mv.
			super.visitInsn(opcode);
		}
		

		/**
		 * Appended after the original body, from visitMaxs. Layout: end of the protected range,
		 * jump over the handler, handler storing the Throwable, mode test, reporting calls,
		 * rethrow block, then the default return at dCatchBlockEnd.
		 */
		private void addTryFinallyCodeCallout(MethodVisitor mv) {

		    // Ends the protected range here, so the handler code appended below lies outside it
		    // and its own ATHROW is not caught again.
		    mv.visitLabel(dTryBlockEnd);
		    
			// Jumps over the handler to the default return. Only code falling off the end of the
			// body would reach it; a body ending in a return or throw never executes it.
			mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        // Catch handler: report the exception, then rethrow it
			mv.visitLabel(dhandler);
	        Label handlerEnd = new Label();

	        // F_SAME1 declares the locals of the previous frame and one stack item, the Throwable
	        // the JVM places on an otherwise empty stack when it enters a handler.
	        mv.visitFrame(F_SAME1,  0, null, 1, new Object[] {"java/lang/Throwable"});
	        // Moves the Throwable into its slot so the static calls below start with an empty
	        // stack and either path can reload it.
	        mv.visitVarInsn(ASTORE, throwableObj);
	        
	        // When try-catch mode is off, control skips the reporting calls and rethrows the
	        // throwable.
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
	        mv.visitJumpInsn(IFEQ, handlerEnd);
	        
	        Label exitLabel = new Label();
	        mv.visitLabel(exitLabel);
	        // With the mode on, exitOnBackendCallExceptionCase runs first and the Throwable then
	        // goes to handleDBCallOutExceptionCase. If that call returns normally, the GOTO leads
	        // to the default return, so the caller receives null, zero or nothing instead of the
	        // exception.
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V");
	        mv.visitVarInsn(ALOAD, throwableObj);
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor",  "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
	        // The hook rethrows the Throwable itself, except on AWS Lambda, where it returns and the
	        // method ends with the default return.
	        mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        // Reached from IFEQ when isEnableTrycatchMode returned false; the original Throwable
	        // is rethrown unchanged.
	        mv.visitLabel(handlerEnd);
	        mv.visitVarInsn(ALOAD, throwableObj);
	        mv.visitInsn(ATHROW);

	        // Target of both the jump after the body and the jump after the reporting calls; the
	        // value and return emitted next must match the method's return type or verification
	        // fails.
	        mv.visitLabel(dCatchBlockEnd);
	        
			addReturnStatementInFinally(mv);
		}


		/**
		 * Emits a zero-like value and the return opcode for methRetType. Example: findOne's
		 * descriptor ends in Lcom/mongodb/DBObject;, giving ACONST_NULL and ARETURN; a J return
		 * gives LCONST_0 and LRETURN. Instructions go straight to mv, so visitInsn adds no exit
		 * call here.
		 */
		private void addReturnStatementInFinally(MethodVisitor mv) {
			switch(methRetType) {
			case RTYPE_OBJECT: 
				mv.visitInsn(ACONST_NULL);
				mv.visitInsn(ARETURN);
				break;
			case RTYPE_INT_CHAR_BYTE_SHORT_BOOL: 
				mv.visitInsn(ICONST_0);
				mv.visitInsn(IRETURN);
				break;
			case RTYPE_LONG: 
				mv.visitInsn(LCONST_0);
				mv.visitInsn(LRETURN);
				break;
			case RTYPE_FLOAT:
				mv.visitInsn(FCONST_0);
				mv.visitInsn(FRETURN);
				break;
			case RTYPE_DOUBLE: 
				mv.visitInsn(DCONST_0);
				mv.visitInsn(DRETURN);
				break;
			default: 
				mv.visitInsn(RETURN);
			}
		}

		/**
		 * Called once after the last original instruction. The catch-all is registered and its
		 * code appended here because nothing more may be emitted once visitMaxs is forwarded.
		 * Example: declared limits of 4 stack and 3 locals are forwarded as 20 and 7, leaving room
		 * for the injected pushes and locals.
		 */
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			// A Throwable catch type catches exceptions and errors of every kind. ClassReader
			// reports the body's own try-catch blocks before its code, so this one is visited
			// after all of them.
			super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
			addTryFinallyCodeCallout(mv);
			super.visitMaxs(maxStack + 16, maxLocals + 4);
		}
	}
	
	/**
	 * Wraps methods of the DynamoDB client, but hooks only doInvoke taking a com.amazonaws.Request
	 * first: the request object goes to a hook on entry, and the request's endpoint URI goes to
	 * another before each return or throw. Return classification, Throwable handler and default
	 * return work as in the MongoDB processor.
	 */
	private class DBMethodProcessorForDynamoDBQueries extends TryCatchLocalAdapter {

		
		private final Label dTryBlockStart = new Label();
		private final Label dTryBlockEnd = new Label();
		private final Label dhandler = new Label();
		private final Label dCatchBlockEnd = new Label();

		/**
		 * Slot for the caught Throwable, reserved during construction as in the other processors.
		 */
		private int throwableObj = newLocal(Type.LONG_TYPE);

	
		/**
		 * Set by setReturnTypeMethod in the constructor and read only when visitMaxs appends the
		 * default return.
		 */
		private int methRetType = RTYPE_OBJECT;

		/**
		 * Class-qualified name with descriptor; both hook tests compare a prefix of it.
		 */
		private String fq_method_name;

		/**
		 * Same construction order as the other processors: super, then the return kind, then the
		 * name.
		 */
		public DBMethodProcessorForDynamoDBQueries(String fqmname, String methodName, int access, String desc, MethodVisitor mv) {
			super(Opcodes.ASM7, access, methodName, desc, mv);
			setReturnTypeMethod(desc);
			fq_method_name = fqmname;
		}

		/**
		 * Example: a descriptor such as (Ljava/lang/Object;)Z has 'Z' after ')', giving
		 * RTYPE_INT_CHAR_BYTE_SHORT_BOOL, so the handler path would return ICONST_0, i.e. false.
		 */
		private void setReturnTypeMethod(String desc) {
			methRetType = RTYPE_OBJECT;
			try {
				int rTypeStartIdx = desc.indexOf(41) + 1; //rightParenIndex + 1
				char firstChar = desc.charAt(rTypeStartIdx);

				switch (firstChar) {
				case 'J': methRetType = RTYPE_LONG;
				break;
				case 'Z': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'B': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'C': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'S': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'I': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'F': methRetType = RTYPE_FLOAT;
				break;
				case 'D': methRetType = RTYPE_DOUBLE;
				break;
				case 'L': methRetType = RTYPE_OBJECT;
				break;
				case '[': methRetType = RTYPE_OBJECT;
				break;
				default:
					methRetType = 5; //Return or V
				}

			} catch (Exception e) {
				// Printed only above log level 5; methRetType stays RTYPE_OBJECT.
				if(NDHelper.logLevel > 5)
					e.printStackTrace();
			}

		}

		/**
		 * Builds the same protected entry section as the other processors, with one conditional
		 * hook call.
		 */
		@Override
		public void visitCode() {
			super.visitCode();
			// Reserves a long local and records its index in the outer startTime field.
			startTime = newLocal(Type.LONG_TYPE);
			Label startLabel = new Label();
			mv.visitLabel(startLabel);
			// The range starts before the hook call, so an exception from handleDynamoDBAtEntry
			// also lies inside it.
			mv.visitLabel(dTryBlockStart);
			
			super.addTryBlockOnMethodEntry(mv);
			
				// The prefix stops after the first parameter, so it matches every doInvoke
				// overload whose first parameter is a Request, whatever parameters and return type
				// follow.
				if (fq_method_name.startsWith("com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient.doInvoke(Lcom/amazonaws/Request;")) {
				// load request
					mv.visitVarInsn(ALOAD, 1);
					// The request is passed as a plain Object; the hook descriptor names no AWS
					// type.
					mv.visitMethodInsn(INVOKESTATIC , "com/dorrerio/ndutils/NDNoSQLProcessor", "handleDynamoDBAtEntry", "(Ljava/lang/Object;)V");
	
			}
			// Closes the entry section; for the other methods of the client it brackets no hook
			// call.
			addCatchBlockOnMethodEntry(mv);
		}
		
		/**
		 * Adds the exit hook ahead of returns and throws of doInvoke only; all other instructions
		 * pass through unchanged.
		 */
		@Override
		public void visitInsn(int opcode) {		

		    if (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW)  {
		    	
		 		// Same prefix as the entry test, so entry and exit calls come in pairs.
		 		if ((( fq_method_name.startsWith("com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient.doInvoke(Lcom/amazonaws/Request;")))) {	
						// load request
					mv.visitVarInsn(ALOAD, 1);
					// Slot 1 is read again at exit time, so getEndpoint runs on whatever the slot
					// holds then. The four-argument visitMethodInsn marks the call as an interface
					// call because the opcode is INVOKEINTERFACE.
					mv.visitMethodInsn(INVOKEINTERFACE, "com/amazonaws/Request", "getEndpoint", "()Ljava/net/URI;");				
					// The endpoint URI is the hook's only argument; any doInvoke result already on
					// the stack stays beneath it untouched.
					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "handleDynamoDBAtExit", "(Ljava/net/URI;)V");
				}
		    }
		    
			// Forwarded through the superclass, as in the MongoDB processor.
			super.visitInsn(opcode);
		}
		
		/**
		 * Same handler layout as the MongoDB processor; only the frame kind differs.
		 */
		private void addTryFinallyCodeCallout(MethodVisitor mv) {

		    mv.visitLabel(dTryBlockEnd);
		    
			mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        // Catch handler: report the exception, then rethrow it
			mv.visitLabel(dhandler);
	        Label handlerEnd = new Label();

	        // This handler frame is declared as a full frame with no locals and one Throwable on
	        // the stack, as LocalVariablesSorter requires.
	        mv.visitFrame(F_NEW,  0, null, 1, new Object[] {"java/lang/Throwable"});
	        // The Throwable is stored before any call so the stack is empty for
	        // isEnableTrycatchMode.
	        mv.visitVarInsn(ASTORE, throwableObj);
	        
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
	        // When try-catch mode is off, reporting is skipped and the throwable
	        // is rethrown.
	        mv.visitJumpInsn(IFEQ, handlerEnd);
	        
	        Label exitLabel = new Label();
	        mv.visitLabel(exitLabel);
	        // Mode on: close the backend call, report the Throwable, then jump to the default
	        // return.
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V");
	        mv.visitVarInsn(ALOAD, throwableObj);
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor",  "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
	        // Without this jump control would fall into the rethrow block below.
	        mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        mv.visitLabel(handlerEnd);
	        mv.visitVarInsn(ALOAD, throwableObj);
	        // Mode off: rethrow the original object, leaving the caller's view of the failure
	        // unchanged.
	        mv.visitInsn(ATHROW);

	        mv.visitLabel(dCatchBlockEnd);
	        
			// Emitted last, so dCatchBlockEnd marks the start of the value-and-return pair.
			addReturnStatementInFinally(mv);
		}


		/**
		 * Identical mapping to the MongoDB processor; a V descriptor gives the unnamed code 5 and
		 * a bare RETURN.
		 */
		private void addReturnStatementInFinally(MethodVisitor mv) {
			switch(methRetType) {
			case RTYPE_OBJECT: 
				mv.visitInsn(ACONST_NULL);
				mv.visitInsn(ARETURN);
				break;
			case RTYPE_INT_CHAR_BYTE_SHORT_BOOL: 
				mv.visitInsn(ICONST_0);
				mv.visitInsn(IRETURN);
				break;
			case RTYPE_LONG: 
				mv.visitInsn(LCONST_0);
				mv.visitInsn(LRETURN);
				break;
			case RTYPE_FLOAT:
				mv.visitInsn(FCONST_0);
				mv.visitInsn(FRETURN);
				break;
			case RTYPE_DOUBLE: 
				mv.visitInsn(DCONST_0);
				mv.visitInsn(DRETURN);
				break;
			default: 
				mv.visitInsn(RETURN);
			}
		}

		/**
		 * Registers the catch-all and appends its code before the adjusted limits go on; the
		 * increments of 16 and 4 match the other processors.
		 */
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
			addTryFinallyCodeCallout(mv);
			super.visitMaxs(maxStack + 16, maxLocals + 4);
		}
	}
	
	/**
	 * Instruments CouchDatabaseBase. find reports the database URI, database name and its String
	 * argument; save, post, update and remove report the full signature, URI, name and the object
	 * argument, so one hook serves all four. Each instrumented method calls
	 * dumpDBCallOutRecordForNoSQLDBExit before every return or throw.
	 */
	private class DBMethodProcessorForCloudantQueries extends TryCatchLocalAdapter {

		
		private final Label dTryBlockStart = new Label();
		private final Label dTryBlockEnd = new Label();
		private final Label dhandler = new Label();
		private final Label dCatchBlockEnd = new Label();

		/**
		 * Slot for the caught Throwable, taken from newLocal during construction.
		 */
		private int throwableObj = newLocal(Type.LONG_TYPE);

	
		/**
		 * Decides whether the handler path ends with null, a zero constant or a bare return.
		 */
		private int methRetType = RTYPE_OBJECT;

		/**
		 * Compared with equals on entry and startsWith on exit; for these full signatures both
		 * give the same answer.
		 */
		private String fq_method_name;

		/**
		 * Constructed only from visitMethod's Cloudant branch, so fqmname is one of the listed
		 * signatures.
		 */
		public DBMethodProcessorForCloudantQueries(String fqmname, String methodName, int access, String desc, MethodVisitor mv) {
			super(Opcodes.ASM7, access, methodName, desc, mv);
			setReturnTypeMethod(desc);
			fq_method_name = fqmname;
		}

		/**
		 * Example: find(Ljava/lang/String;)Ljava/io/InputStream; has 'L' after ')', giving
		 * RTYPE_OBJECT and a null default return.
		 */
		private void setReturnTypeMethod(String desc) {
			methRetType = RTYPE_OBJECT;
			try {
				int rTypeStartIdx = desc.indexOf(41) + 1; //rightParenIndex + 1
				char firstChar = desc.charAt(rTypeStartIdx);

				switch (firstChar) {
				case 'J': methRetType = RTYPE_LONG;
				break;
				case 'Z': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'B': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'C': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'S': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'I': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'F': methRetType = RTYPE_FLOAT;
				break;
				case 'D': methRetType = RTYPE_DOUBLE;
				break;
				case 'L': methRetType = RTYPE_OBJECT;
				break;
				case '[': methRetType = RTYPE_OBJECT;
				break;
				default:
					methRetType = 5; //Return or V
				}

			} catch (Exception e) {
				// Printed only above log level 5; methRetType stays RTYPE_OBJECT.
				if(NDHelper.logLevel > 5)
					e.printStackTrace();
			}

		}

		/**
		 * Places the protected range start ahead of the Cloudant entry hooks.
		 */
		@Override
		public void visitCode() {
			super.visitCode();
			// Reserves a long local and records its index in the outer startTime field.
			startTime = newLocal(Type.LONG_TYPE);
			Label startLabel = new Label();
			mv.visitLabel(startLabel);
			mv.visitLabel(dTryBlockStart);
			
			// Opens the entry section that addCatchBlockOnMethodEntry closes.
			super.addTryBlockOnMethodEntry(mv);

			// Slot 1 is the String parameter of find; it is pushed last, after the URI and
			// database name read from this.
			if (fq_method_name.equals("com.cloudant.client.org.lightcouch.CouchDatabaseBase.find(Ljava/lang/String;)Ljava/io/InputStream;")) {
				// load this
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/cloudant/client/org/lightcouch/CouchDatabaseBase", "getDBUri", "()Ljava/net/URI;");
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/cloudant/client/org/lightcouch/CouchDatabaseBase", "getDbName","()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, 1);
				// Stack at the call: URI, database name, the String argument, matching the
				// three-parameter descriptor.
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpCloudantFindOnEntry", "(Ljava/net/URI;Ljava/lang/String;Ljava/lang/String;)V");
			}else if (fq_method_name.equals("com.cloudant.client.org.lightcouch.CouchDatabaseBase.save(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;") ||
					fq_method_name.equals("com.cloudant.client.org.lightcouch.CouchDatabaseBase.post(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;") ||
					fq_method_name.equals("com.cloudant.client.org.lightcouch.CouchDatabaseBase.update(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;") ||
					fq_method_name.equals("com.cloudant.client.org.lightcouch.CouchDatabaseBase.remove(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;")) {
				// The full signature goes first, so the single hook can tell save, post, update
				// and remove apart.
				mv.visitLdcInsn(fq_method_name);
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/cloudant/client/org/lightcouch/CouchDatabaseBase", "getDBUri", "()Ljava/net/URI;");
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/cloudant/client/org/lightcouch/CouchDatabaseBase", "getDbName","()Ljava/lang/String;");
				mv.visitVarInsn(ALOAD, 1);
				// Stack at the call: signature, URI, database name, the object argument from slot
				// 1.
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpCloudantMethodOnEntry", "(Ljava/lang/String;Ljava/net/URI;Ljava/lang/String;Ljava/lang/Object;)V");
			}
			// Closes the entry section after whichever hook was emitted.
			addCatchBlockOnMethodEntry(mv);
		}
		
		/**
		 * Adds the exit hook before returns and throws of the instrumented signatures.
		 */
		@Override
		public void visitInsn(int opcode) {		

		    if (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW)  {
		    	
		 		if ((( fq_method_name.startsWith("com.cloudant.client.org.lightcouch.CouchDatabaseBase.find(Ljava/lang/String;)Ljava/io/InputStream;")) ||	
		 				fq_method_name.startsWith("com.cloudant.client.org.lightcouch.CouchDatabaseBase.save(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;") ||
		 				fq_method_name.startsWith("com.cloudant.client.org.lightcouch.CouchDatabaseBase.post(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;") ||
		 				fq_method_name.startsWith("com.cloudant.client.org.lightcouch.CouchDatabaseBase.post(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;") ||
		 				fq_method_name.startsWith("com.cloudant.client.org.lightcouch.CouchDatabaseBase.update(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;") ||
		 				fq_method_name.startsWith("com.cloudant.client.org.lightcouch.CouchDatabaseBase.remove(Ljava/lang/Object;)Lcom/cloudant/client/org/lightcouch/Response;"))) {	
		 			
		 			// A void hook with no arguments, so the Response being returned stays on the
		 			// stack.
		 			mv.visitMethodInsn(INVOKESTATIC , "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpDBCallOutRecordForNoSQLDBExit", "()V");
	
		 		}
		    }
		    
			// Forwarded through the superclass, as in the MongoDB processor.
			super.visitInsn(opcode);
		}
		
		/**
		 * Same handler layout as the MongoDB processor, with an F_SAME1 frame.
		 */
		private void addTryFinallyCodeCallout(MethodVisitor mv) {

		    mv.visitLabel(dTryBlockEnd);
		    
			mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        // Catch handler: report the exception, then rethrow it
			mv.visitLabel(dhandler);
	        Label handlerEnd = new Label();

	        // One Throwable on the stack, locals as in the previous frame.
	        mv.visitFrame(F_SAME1,  0, null, 1, new Object[] {"java/lang/Throwable"});
	        mv.visitVarInsn(ASTORE, throwableObj);
	        
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
	        // When try-catch mode is off, reporting is skipped and the throwable
	        // is rethrown.
	        mv.visitJumpInsn(IFEQ, handlerEnd);
	        
	        Label exitLabel = new Label();
	        mv.visitLabel(exitLabel);
	        // Mode on: close the backend call, report the Throwable, then jump to the default
	        // return.
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V");
	        mv.visitVarInsn(ALOAD, throwableObj);
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor",  "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
	        mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        mv.visitLabel(handlerEnd);
	        mv.visitVarInsn(ALOAD, throwableObj);
	        // Mode off: rethrow the stored Throwable.
	        mv.visitInsn(ATHROW);

	        mv.visitLabel(dCatchBlockEnd);
	        
			// For these methods the default return is ACONST_NULL with ARETURN, since each listed
			// signature returns an object.
			addReturnStatementInFinally(mv);
		}


		/**
		 * Maps methRetType to a zero-like constant and return opcode, written straight to mv.
		 */
		private void addReturnStatementInFinally(MethodVisitor mv) {
			switch(methRetType) {
			case RTYPE_OBJECT: 
				mv.visitInsn(ACONST_NULL);
				mv.visitInsn(ARETURN);
				break;
			case RTYPE_INT_CHAR_BYTE_SHORT_BOOL: 
				mv.visitInsn(ICONST_0);
				mv.visitInsn(IRETURN);
				break;
			case RTYPE_LONG: 
				mv.visitInsn(LCONST_0);
				mv.visitInsn(LRETURN);
				break;
			case RTYPE_FLOAT:
				mv.visitInsn(FCONST_0);
				mv.visitInsn(FRETURN);
				break;
			case RTYPE_DOUBLE: 
				mv.visitInsn(DCONST_0);
				mv.visitInsn(DRETURN);
				break;
			default: 
				mv.visitInsn(RETURN);
			}
		}

		/**
		 * Registers the catch-all over the whole body and appends the handler before forwarding
		 * enlarged limits.
		 */
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
			addTryFinallyCodeCallout(mv);
			super.visitMaxs(maxStack + 16, maxLocals + 4);
		}
	}
	

	/**
	 * Instruments BigtableTable get, put and delete. Entry code reads the table name, then the
	 * connection's BigtableOptions once into an extra local and pulls project id, instance id,
	 * data host and port from it before calling dumpBigTableMethodOnEntry with the full signature.
	 * Exit code closes the record before each return or throw.
	 */
	private class DBMethodProcessorForBigTableQueries extends TryCatchLocalAdapter {

		
		private final Label dTryBlockStart = new Label();
		private final Label dTryBlockEnd = new Label();
		private final Label dhandler = new Label();
		private final Label dCatchBlockEnd = new Label();

		/**
		 * Slot for the caught Throwable, reserved during construction.
		 */
		private int throwableObj = newLocal(Type.LONG_TYPE);

		/**
		 * A second reserved local, typed as Object, that holds the BigtableOptions fetched on
		 * entry so four getters can read it without repeating the connection, session and options
		 * chain.
		 */
		private int bigTableOption = newLocal(Type.getType(Object.class));

		/**
		 * Set from the descriptor in the constructor; get returns an object, put and delete return
		 * void.
		 */
		private int methRetType = RTYPE_OBJECT;

		/**
		 * Full signature; entry and exit both test it with equals.
		 */
		private String fq_method_name;

		/**
		 * Both newLocal calls in the field initializers have run by the time the constructor body
		 * starts.
		 */
		public DBMethodProcessorForBigTableQueries(String fqmname, String methodName, int access, String desc, MethodVisitor mv) {
			super(Opcodes.ASM7, access, methodName, desc, mv);
			setReturnTypeMethod(desc);
			fq_method_name = fqmname;
		}

		/**
		 * Example: put(Lorg/apache/hadoop/hbase/client/Put;)V has 'V' after ')', which reaches the
		 * default and yields 5, so the handler path ends with a bare RETURN.
		 */
		private void setReturnTypeMethod(String desc) {
			methRetType = RTYPE_OBJECT;
			try {
				int rTypeStartIdx = desc.indexOf(41) + 1; //rightParenIndex + 1
				char firstChar = desc.charAt(rTypeStartIdx);

				switch (firstChar) {
				case 'J': methRetType = RTYPE_LONG;
				break;
				case 'Z': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'B': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'C': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'S': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'I': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'F': methRetType = RTYPE_FLOAT;
				break;
				case 'D': methRetType = RTYPE_DOUBLE;
				break;
				case 'L': methRetType = RTYPE_OBJECT;
				break;
				case '[': methRetType = RTYPE_OBJECT;
				break;
				default:
					methRetType = 5; //Return or V
				}

			} catch (Exception e) {
				// Printed only above log level 5; methRetType stays RTYPE_OBJECT.
				if(NDHelper.logLevel > 5)
					e.printStackTrace();
			}

		}

		/**
		 * Builds the protected entry section and the Bigtable entry hook.
		 */
		@Override
		public void visitCode() {
			super.visitCode();
			// Reserves a long local and records its index in the outer startTime field.
			startTime = newLocal(Type.LONG_TYPE);
			Label startLabel = new Label();
			mv.visitLabel(startLabel);
			mv.visitLabel(dTryBlockStart);
			
			// Opens the entry section; the options local is written inside it.
			super.addTryBlockOnMethodEntry(mv);

			// Same three signatures as visitMethod's Bigtable branch, so every method routed here
			// gets the entry hook.
			if (fq_method_name.equals("com.google.cloud.bigtable.hbase.BigtableTable.get(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;") ||
					fq_method_name.equals("com.google.cloud.bigtable.hbase.BigtableTable.put(Lorg/apache/hadoop/hbase/client/Put;)V") ||
					fq_method_name.equals("com.google.cloud.bigtable.hbase.BigtableTable.delete(Lorg/apache/hadoop/hbase/client/Delete;)V")) {
				

						//getName().getNameAsString()
						mv.visitVarInsn(ALOAD, 0);        			// this
					
						// getName().getNameAsString() leaves the table name string on the stack,
						// where it stays beneath the values pushed next.
						mv.visitMethodInsn(INVOKEVIRTUAL, "com/google/cloud/bigtable/hbase/BigtableTable","getName", "()Lorg/apache/hadoop/hbase/TableName;");
						mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/hadoop/hbase/TableName","getNameAsString", "()Ljava/lang/String;");
						mv.visitVarInsn(ALOAD, 0);        
						// Reads the bigtableConnection field of this directly; the instruction
						// runs inside BigtableTable's own method.
						mv.visitFieldInsn(GETFIELD, "com/google/cloud/bigtable/hbase/BigtableTable", "bigtableConnection", "Lorg/apache/hadoop/hbase/client/AbstractBigtableConnection;");
						mv.visitMethodInsn(INVOKEVIRTUAL, "org/apache/hadoop/hbase/client/AbstractBigtableConnection","getSession", "()Lcom/google/cloud/bigtable/grpc/BigtableSession;");
						// Connection to session to options; the options object is the only value
						// on top of the table name.
						mv.visitMethodInsn(INVOKEVIRTUAL, "com/google/cloud/bigtable/grpc/BigtableSession","getOptions", "()Lcom/google/cloud/bigtable/config/BigtableOptions;");
						
						// Stored and reloaded at once, so the stack again holds the table name and
						// the options value is available to the four reloads.
						mv.visitVarInsn(ASTORE, bigTableOption);
						mv.visitVarInsn(ALOAD, bigTableOption);
						// Each reload feeds one getter, adding project id, instance id, data host
						// and port in that order.
						mv.visitMethodInsn(INVOKEVIRTUAL, "com/google/cloud/bigtable/config/BigtableOptions","getProjectId" , "()Ljava/lang/String;");
						
						mv.visitVarInsn(ALOAD, bigTableOption);
						mv.visitMethodInsn(INVOKEVIRTUAL, "com/google/cloud/bigtable/config/BigtableOptions","getInstanceId", "()Ljava/lang/String;");
						
						mv.visitVarInsn(ALOAD, bigTableOption);
						mv.visitMethodInsn(INVOKEVIRTUAL, "com/google/cloud/bigtable/config/BigtableOptions","getDataHost", "()Ljava/lang/String;");
						
						mv.visitVarInsn(ALOAD, bigTableOption);
						mv.visitMethodInsn(INVOKEVIRTUAL, "com/google/cloud/bigtable/config/BigtableOptions","getPort", "()I");
						// The full signature is pushed last, telling the hook whether get, put or
						// delete was called.
						mv.visitLdcInsn(fq_method_name); 
						
						// Stack at the call: table name, project id, instance id, data host, port
						// and signature, matching the six-parameter descriptor.
						mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpBigTableMethodOnEntry", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;ILjava/lang/String;)V");
					
						}
		
			// Closes the entry section after the hook.
			addCatchBlockOnMethodEntry(mv);
		}
		
		/**
		 * Adds the exit hook before returns and throws of the three signatures.
		 */
		@Override
		public void visitInsn(int opcode) {		

		    if (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW)  {
		    	
		 		if ((( fq_method_name.equals("com.google.cloud.bigtable.hbase.BigtableTable.get(Lorg/apache/hadoop/hbase/client/Get;)Lorg/apache/hadoop/hbase/client/Result;")) || 
		 				fq_method_name.equals("com.google.cloud.bigtable.hbase.BigtableTable.put(Lorg/apache/hadoop/hbase/client/Put;)V") ||
		 				fq_method_name.equals("com.google.cloud.bigtable.hbase.BigtableTable.delete(Lorg/apache/hadoop/hbase/client/Delete;)V"))) {
					
		 			// No arguments and no result, so a Result being returned by get stays on the
		 			// stack.
		 			mv.visitMethodInsn(INVOKESTATIC , "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpDBCallOutRecordForNoSQLDBExit", "()V");
		 		}
		    }
		    
			// Forwarded through the superclass, as in the MongoDB processor.
			super.visitInsn(opcode);
		}
		
		/**
		 * Same handler layout as the MongoDB processor.
		 */
		private void addTryFinallyCodeCallout(MethodVisitor mv) {

		    mv.visitLabel(dTryBlockEnd);
		    
			mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        // Catch handler: report the exception, then rethrow it
			mv.visitLabel(dhandler);
	        Label handlerEnd = new Label();

	        // One Throwable on the stack, locals as in the previous frame.
	        mv.visitFrame(F_SAME1,  0, null, 1, new Object[] {"java/lang/Throwable"});
	        mv.visitVarInsn(ASTORE, throwableObj);
	        
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
	        // When try-catch mode is off, reporting is skipped and the throwable
	        // is rethrown.
	        mv.visitJumpInsn(IFEQ, handlerEnd);
	        
	        Label exitLabel = new Label();
	        mv.visitLabel(exitLabel);
	        // Mode on: close the backend call, report the Throwable, then jump to the default
	        // return.
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V");
	        mv.visitVarInsn(ALOAD, throwableObj);
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor",  "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
	        mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        mv.visitLabel(handlerEnd);
	        mv.visitVarInsn(ALOAD, throwableObj);
	        // Mode off: rethrow the stored Throwable.
	        mv.visitInsn(ATHROW);

	        mv.visitLabel(dCatchBlockEnd);
	        
			// get returns null on the handler path; put and delete end with a bare RETURN.
			addReturnStatementInFinally(mv);
		}


		/**
		 * Maps methRetType to a zero-like constant and return opcode, written straight to mv.
		 */
		private void addReturnStatementInFinally(MethodVisitor mv) {
			switch(methRetType) {
			case RTYPE_OBJECT: 
				mv.visitInsn(ACONST_NULL);
				mv.visitInsn(ARETURN);
				break;
			case RTYPE_INT_CHAR_BYTE_SHORT_BOOL: 
				mv.visitInsn(ICONST_0);
				mv.visitInsn(IRETURN);
				break;
			case RTYPE_LONG: 
				mv.visitInsn(LCONST_0);
				mv.visitInsn(LRETURN);
				break;
			case RTYPE_FLOAT:
				mv.visitInsn(FCONST_0);
				mv.visitInsn(FRETURN);
				break;
			case RTYPE_DOUBLE: 
				mv.visitInsn(DCONST_0);
				mv.visitInsn(DRETURN);
				break;
			default: 
				mv.visitInsn(RETURN);
			}
		}

		/**
		 * Registers the catch-all, appends the handler and forwards limits raised by 16 and 4.
		 */
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
			addTryFinallyCodeCallout(mv);
			super.visitMaxs(maxStack + 16, maxLocals + 4);
		}
	}
	
	/**
	 * Instruments MongoCollectionImpl execute methods of the newer drivers. Entry code pushes
	 * collection name, database name, one argument object and an operation label for
	 * dumpMongoDBQuery. On exit, synchronous overloads close the record, while overloads ending in
	 * a SingleResultCallback pass that callback to NDSysEx.processMongoAsyncStart and
	 * NDNoSQLProcessor.retransformMongoCallback. Argument slots differ by overload and are listed
	 * per branch.
	 */
	private class DBMethodProcessorForNewMongoDBQueries extends TryCatchLocalAdapter {

		
		private final Label dTryBlockStart = new Label();
		private final Label dTryBlockEnd = new Label();
		private final Label dhandler = new Label();
		private final Label dCatchBlockEnd = new Label();

		/**
		 * Slot for the caught Throwable, reserved during construction.
		 */
		private int throwableObj = newLocal(Type.LONG_TYPE);



		/**
		 * Set from the descriptor; the asynchronous overloads return void and so take the bare
		 * RETURN default.
		 */
		private int methRetType = RTYPE_OBJECT;

		/**
		 * Tested with contains, because the class part holds whatever package MongoCollectionImpl
		 * lives in.
		 */
		private String fq_method_name;

		/**
		 * fqmname is the string visitMethod already matched against MongoCollectionImpl.execute.
		 */
		public DBMethodProcessorForNewMongoDBQueries(String fqmname, String methodName, int access, String desc, MethodVisitor mv) {
			super(Opcodes.ASM7, access, methodName, desc, mv);
			setReturnTypeMethod(desc);
			fq_method_name = fqmname;
		}

		/**
		 * Example: executeCount(...)J has 'J' after ')', giving RTYPE_LONG, so the handler path
		 * returns LCONST_0.
		 */
		private void setReturnTypeMethod(String desc) {
			methRetType = RTYPE_OBJECT;
			try {
				int rTypeStartIdx = desc.indexOf(41) + 1; //rightParenIndex + 1
				char firstChar = desc.charAt(rTypeStartIdx);

				switch (firstChar) {
				case 'J': methRetType = RTYPE_LONG;
				break;
				case 'Z': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'B': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'C': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'S': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'I': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'F': methRetType = RTYPE_FLOAT;
				break;
				case 'D': methRetType = RTYPE_DOUBLE;
				break;
				case 'L': methRetType = RTYPE_OBJECT;
				break;
				case '[': methRetType = RTYPE_OBJECT;
				break;
				default:
					methRetType = 5; //Return or V
				}

			} catch (Exception e) {
				// Printed only above log level 5; methRetType stays RTYPE_OBJECT.
				if(NDHelper.logLevel > 5)
					e.printStackTrace();
			}

		}

		/**
		 * Chooses one entry branch by signature; an execute method in none of them gets only the
		 * protected range.
		 */
		@Override
		public void visitCode() {
			super.visitCode();
			// Reserves a long local and records its index in the outer startTime field.
			startTime = newLocal(Type.LONG_TYPE);
			Label startLabel = new Label();
			mv.visitLabel(startLabel);
			mv.visitLabel(dTryBlockStart);
			
			// Opens the entry section that addCatchBlockOnMethodEntry closes.
			super.addTryBlockOnMethodEntry(mv);
			
			// The executeInsertOne variants differ in the ClientSession package and the return
			// type but take the document in the same slot, so they share one branch.
			if (fq_method_name.contains("MongoCollectionImpl.executeInsertOne(Lcom/mongodb/session/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V") ||
					fq_method_name.contains("MongoCollectionImpl.executeInsertOne(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)Lcom/mongodb/client/result/InsertOneResult;") ||
					fq_method_name.contains("MongoCollectionImpl.executeInsertOne(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V")) {				
				// load this
				mv.visitVarInsn(ALOAD, 0);
				// The owner is packageName plus /MongoCollectionImpl; for a/b/MongoCollectionImpl
				// it becomes a/b/MongoCollectionImpl. getNamespace is called once for each of the
				// two strings.
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
									
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// Slot 1 is the ClientSession and slot 2 the document being inserted.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameInsert); 			

				// Stack at the call: collection name, database name, argument object, label,
				// matching the descriptor.
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");
				
			} else if (fq_method_name.contains("MongoCollectionImpl.executeReplaceOne(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;") ||
					fq_method_name.contains("MongoCollectionImpl.executeReplaceOne(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;")) {

				// load this
						mv.visitVarInsn(ALOAD, 0);
						mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
						mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
										
						mv.visitVarInsn(ALOAD, 0);
						mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
						mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
						
						// executeReplaceOne(session, filter, replacement, options) puts the filter
						// in slot 2 and the replacement in slot 3, so the replacement is reported.
						mv.visitVarInsn(ALOAD, 3);
						mv.visitLdcInsn(cmdnameReplaceOne); 			

						mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");
			}else if (fq_method_name.contains("MongoCollectionImpl.executeFindOneAndReplace(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;") ||
					fq_method_name.contains("MongoCollectionImpl.executeFindOneAndReplace(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;")) {

				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// executeFindOneAndReplace has the same layout as executeReplaceOne, so slot 3 is
				// again the replacement object.
				mv.visitVarInsn(ALOAD, 3);
				mv.visitLdcInsn(cmdnameFindOneAndReplace); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");			
			
			}else if (fq_method_name.contains("MongoCollectionImpl.executeDelete(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;") ||
					fq_method_name.contains("MongoCollectionImpl.executeDelete(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;")) {

				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// executeDelete(session, filter, options, flag): slot 2 is the Bson filter.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameDelete); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");	
		
			}else if (fq_method_name.contains("MongoCollectionImpl.executeCount(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J") ||
					fq_method_name.contains("MongoCollectionImpl.executeCount(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/internal/client/model/CountStrategy;)J")) {

				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// Both executeCount overloads keep the filter in slot 2; the extra CountStrategy
				// comes after it and changes nothing here.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameCount); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");	
			}else if (fq_method_name.contains("MongoCollectionImpl.executeFindOneAndDelete(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;") ||
					fq_method_name.contains("MongoCollectionImpl.executeFindOneAndDelete(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;")) {

				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// Slot 2 is the filter of findOneAndDelete.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameFindOneAndDelete); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");

			}else if (fq_method_name.contains("MongoCollectionImpl.executeUpdate(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;") ||
					fq_method_name.contains("MongoCollectionImpl.executeUpdate(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;")) {
						
				// load this
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// executeUpdate(session, filter, update, options, flag): slot 2 is the filter; the
				// update document in slot 3 is not reported.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameUpdate); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");	
						
			}else if (fq_method_name.contains("MongoCollectionImpl.executeFindOneAndUpdate(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;") ||
					fq_method_name.contains("MongoCollectionImpl.executeFindOneAndUpdate(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;")) {

				// load this
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// findOneAndUpdate likewise reports the filter from slot 2.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameFindOneAndUpdate); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");
			
			}else if (fq_method_name.contains("MongoCollectionImpl.executeInsertOne(Lcom/mongodb/session/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/async/SingleResultCallback;)V") 
					|| fq_method_name.contains("MongoCollectionImpl.executeInsertOne(Lcom/mongodb/async/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/async/SingleResultCallback;)V")) {

				// The asynchronous overloads, with a SingleResultCallback last, report the same
				// four values at entry as their synchronous counterparts; only the exit side
				// differs.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// The callback follows the options, so the document is still in slot 2.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameInsert); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");

			}else if ((fq_method_name.contains("MongoCollectionImpl.executeReplaceOne((Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V")) 
					|| fq_method_name.contains("MongoCollectionImpl.executeReplaceOne(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V")
					|| fq_method_name.contains("MongoCollectionImpl.executeReplaceOne(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V")){

						// load this
					mv.visitVarInsn(ALOAD, 0);
					mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
					mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
									
					mv.visitVarInsn(ALOAD, 0);
					mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
					mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
					
					// The replacement object stays in slot 3 in the asynchronous replaceOne
					// overloads.
					mv.visitVarInsn(ALOAD, 3);
					mv.visitLdcInsn(cmdnameReplaceOne); 			

					mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");

			}else if (fq_method_name.contains("MongoCollectionImpl.executeFindOneAndReplace(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V") ||
					fq_method_name.contains("MongoCollectionImpl.executeFindOneAndReplace(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V")) {

				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// Slot 3, the replacement, as in the synchronous findOneAndReplace.
				mv.visitVarInsn(ALOAD, 3);
				mv.visitLdcInsn(cmdnameFindOneAndReplace); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");			

			}else if (fq_method_name.contains("MongoCollectionImpl.executeDelete(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;ZLcom/mongodb/async/SingleResultCallback;)V") ||
					fq_method_name.contains("MongoCollectionImpl.executeDelete(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;ZLcom/mongodb/async/SingleResultCallback;)V")) {

				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// Slot 2, the filter; the callback sits after the boolean flag.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameDelete); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");	

			}else if (fq_method_name.contains("MongoCollectionImpl.executeCount(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/async/SingleResultCallback;)V") ||
					fq_method_name.contains("MongoCollectionImpl.executeCount(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/internal/client/model/CountStrategy;Lcom/mongodb/async/SingleResultCallback;)V")) {

				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// Slot 2, the filter of the asynchronous count.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameCount); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");	

			}else if (fq_method_name.contains("MongoCollectionImpl.executeFindOneAndDelete(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V") ||
					fq_method_name.contains("MongoCollectionImpl.executeFindOneAndDelete(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V")) {

				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// Slot 2, the filter of the asynchronous findOneAndDelete.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameFindOneAndDelete); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");

			}else if (fq_method_name.contains("MongoCollectionImpl.executeUpdate(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;ZLcom/mongodb/async/SingleResultCallback;)V") ||
					fq_method_name.contains("MongoCollectionImpl.executeUpdate(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;ZLcom/mongodb/async/SingleResultCallback;)V")) {

				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// Slot 2, the filter; the update document in slot 3 is not reported.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameUpdate); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");	

			}else if (fq_method_name.contains("MongoCollectionImpl.executeFindOneAndUpdate(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V") ||
					fq_method_name.contains("MongoCollectionImpl.executeFindOneAndUpdate(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V")) {

				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// Slot 2, the filter of the asynchronous findOneAndUpdate.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameFindOneAndUpdate); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");

			}else if (fq_method_name.contains("MongoCollectionImpl.executeSingleWriteRequest(Lcom/mongodb/session/ClientSession;Lcom/mongodb/bulk/WriteRequest;Ljava/lang/Boolean;Lcom/mongodb/async/SingleResultCallback;)V")){


				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getCollectionName", "()Ljava/lang/String;");
								
				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, packageName + "/MongoCollectionImpl", "getNamespace", "()Lcom/mongodb/MongoNamespace;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "com/mongodb/MongoNamespace","getDatabaseName", "()Ljava/lang/String;");
				
				// Slot 2 is the WriteRequest, passed with the single-write-request label.
				mv.visitVarInsn(ALOAD, 2);
				mv.visitLdcInsn(cmdnameWriteSingleRequest); 			

				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpMongoDBQuery", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/String;)V");	
		
			}	
			
			// Closes the entry section after whichever branch ran, or after none.
			addCatchBlockOnMethodEntry(mv);			
		}
		
		/**
		 * Adds exit calls before returns and throws; synchronous and asynchronous overloads take
		 * different hooks.
		 */
		@Override
		public void visitInsn(int opcode) {		

		    // Same opcode test as the other processors: every return opcode and ATHROW.
		    if (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW)  {
		    	
		 		// Synchronous calls: close the callout record on exit
		 		if (fq_method_name.contains("MongoCollectionImpl.executeInsertOne(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)Lcom/mongodb/client/result/InsertOneResult;") ||     
		 				fq_method_name.contains("MongoCollectionImpl.executeInsertOne(Lcom/mongodb/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeInsertOne(Lcom/mongodb/session/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)V") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeReplaceOne(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;)Lcom/mongodb/client/result/UpdateResult;") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeReplaceOne(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeFindOneAndReplace(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeFindOneAndReplace(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;)Ljava/lang/Object;") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeDelete(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeDelete(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeCount(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;)J") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeCount(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/internal/client/model/CountStrategy;)J") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeFindOneAndDelete(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeFindOneAndDelete(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;)Ljava/lang/Object;") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeUpdate(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeUpdate(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeFindOneAndUpdate(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeFindOneAndUpdate(Lcom/mongodb/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;)Ljava/lang/Object;")) {
				// Closes the record for the synchronous overloads; the returned result stays on
				// the stack beneath the void call.
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpDBCallOutRecordForNoSQLDBExit", "()V");

		 		// Asynchronous calls: hand the callback argument over to the agent
		 		}else if (fq_method_name.contains("MongoCollectionImpl.executeInsertOne(Lcom/mongodb/session/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/async/SingleResultCallback;)V") 
		 				|| fq_method_name.contains("MongoCollectionImpl.executeInsertOne(Lcom/mongodb/async/client/ClientSession;Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/async/SingleResultCallback;)V")) {

				// executeInsertOne(session, document, options, callback) puts the callback in slot
				// 4. It goes to processMongoAsyncStart together with the full signature, then
				// alone to retransformMongoCallback, and no dumpDBCallOutRecordForNoSQLDBExit call
				// is emitted on this path.
				mv.visitVarInsn(ALOAD, 4);												
				mv.visitLdcInsn(fq_method_name);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSysEx", "processMongoAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");   
				mv.visitVarInsn(ALOAD, 4);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDNoSQLProcessor", "retransformMongoCallback", "(Ljava/lang/Object;)V");  
		 		}else if (fq_method_name.contains("MongoCollectionImpl.executeCount(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/async/SingleResultCallback;)V")) {

				// executeCount(session, filter, options, callback): the callback is in slot 4.
				mv.visitVarInsn(ALOAD, 4);												
				mv.visitLdcInsn(fq_method_name);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSysEx", "processMongoAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");   
				mv.visitVarInsn(ALOAD, 4);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDNoSQLProcessor", "retransformMongoCallback", "(Ljava/lang/Object;)V"); 
		 		}else if (fq_method_name.contains("MongoCollectionImpl.executeCount(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/internal/client/model/CountStrategy;Lcom/mongodb/async/SingleResultCallback;)V")) {

				// With a CountStrategy before it, the callback moves to slot 5: session 1, filter
				// 2, options 3, strategy 4, callback 5; that is why the two count overloads need
				// separate branches.
				mv.visitVarInsn(ALOAD, 5);												
				mv.visitLdcInsn(fq_method_name);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSysEx", "processMongoAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");   
				mv.visitVarInsn(ALOAD, 5);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDNoSQLProcessor", "retransformMongoCallback", "(Ljava/lang/Object;)V"); 
		 		}else if (fq_method_name.contains("MongoCollectionImpl.executeFindOneAndDelete(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeFindOneAndDelete(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V")) {

				mv.visitVarInsn(ALOAD, 4);												
				mv.visitLdcInsn(fq_method_name);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSysEx", "processMongoAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");   
				mv.visitVarInsn(ALOAD, 4);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDNoSQLProcessor", "retransformMongoCallback", "(Ljava/lang/Object;)V"); 
			
		 		}else if (fq_method_name.contains("MongoCollectionImpl.executeUpdate(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;ZLcom/mongodb/async/SingleResultCallback;)V") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeUpdate(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;ZLcom/mongodb/async/SingleResultCallback;)V")) {
				// executeUpdate(session, filter, update, options, boolean, callback): the boolean
				// takes a single slot, so the callback lands in slot 6.
				mv.visitVarInsn(ALOAD, 6);												
				mv.visitLdcInsn(fq_method_name);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSysEx", "processMongoAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");   
				mv.visitVarInsn(ALOAD, 6);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDNoSQLProcessor", "retransformMongoCallback", "(Ljava/lang/Object;)V"); 
		
		 		}else if (fq_method_name.contains("MongoCollectionImpl.executeFindOneAndUpdate(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeFindOneAndUpdate(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V")) {
				// executeFindOneAndUpdate(session, filter, update, options, callback): callback in
				// slot 5.
				mv.visitVarInsn(ALOAD, 5);												
				mv.visitLdcInsn(fq_method_name);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSysEx", "processMongoAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");   
				mv.visitVarInsn(ALOAD, 5);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDNoSQLProcessor", "retransformMongoCallback", "(Ljava/lang/Object;)V"); 
			
		 		}else if (fq_method_name.contains("MongoCollectionImpl.executeReplaceOne((Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeReplaceOne(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V")
		 				|| fq_method_name.contains("MongoCollectionImpl.executeReplaceOne(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V")) {

				// executeReplaceOne(session, filter, replacement, options, callback): callback in
				// slot 5.
				mv.visitVarInsn(ALOAD, 5);												
				mv.visitLdcInsn(fq_method_name);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSysEx", "processMongoAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");   
				mv.visitVarInsn(ALOAD, 5);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDNoSQLProcessor", "retransformMongoCallback", "(Ljava/lang/Object;)V"); 
			
		 		}else if (fq_method_name.contains("MongoCollectionImpl.executeFindOneAndReplace(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeFindOneAndReplace(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V")) {
				// executeFindOneAndReplace has the same layout, so the callback is again in slot
				// 5.
				mv.visitVarInsn(ALOAD, 5);												
				mv.visitLdcInsn(fq_method_name);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSysEx", "processMongoAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");   
				mv.visitVarInsn(ALOAD, 5);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDNoSQLProcessor", "retransformMongoCallback", "(Ljava/lang/Object;)V"); 
			
		 		}else if (fq_method_name.contains("MongoCollectionImpl.executeDelete(Lcom/mongodb/session/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;ZLcom/mongodb/async/SingleResultCallback;)V") ||
		 				fq_method_name.contains("MongoCollectionImpl.executeDelete(Lcom/mongodb/async/client/ClientSession;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;ZLcom/mongodb/async/SingleResultCallback;)V")) {

				// executeDelete(session, filter, options, boolean, callback): callback in slot 5.
				mv.visitVarInsn(ALOAD, 5);												
				mv.visitLdcInsn(fq_method_name);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSysEx", "processMongoAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");   
				mv.visitVarInsn(ALOAD, 5);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDNoSQLProcessor", "retransformMongoCallback", "(Ljava/lang/Object;)V"); 
		
		 		}else if (fq_method_name.contains("MongoCollectionImpl.executeSingleWriteRequest(Lcom/mongodb/session/ClientSession;Lcom/mongodb/bulk/WriteRequest;Ljava/lang/Boolean;Lcom/mongodb/async/SingleResultCallback;)V")) {

				// executeSingleWriteRequest(session, request, Boolean, callback): the Boolean is
				// an object reference of one slot, so the callback is in slot 4.
				mv.visitVarInsn(ALOAD, 4);												
				mv.visitLdcInsn(fq_method_name);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDSysEx", "processMongoAsyncStart", "(Ljava/lang/Object;Ljava/lang/String;)V");   
				mv.visitVarInsn(ALOAD, 4);
				mv.visitMethodInsn(INVOKESTATIC,"com/dorrerio/ndutils/NDNoSQLProcessor", "retransformMongoCallback", "(Ljava/lang/Object;)V"); 
		 		}
							
		    }
			// Forwarded through the superclass, as in the MongoDB processor.
			super.visitInsn(opcode);
		}
		

		/**
		 * Same handler layout as the MongoDB processor, with an F_NEW frame.
		 */
		private void addTryFinallyCodeCallout(MethodVisitor mv) {

		    mv.visitLabel(dTryBlockEnd);
		    
			mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        // Catch handler: report the exception, then rethrow it
			mv.visitLabel(dhandler);
	        Label handlerEnd = new Label();

	        // One Throwable on the stack and no declared locals.
	        mv.visitFrame(F_NEW,  0, null, 1, new Object[] {"java/lang/Throwable"});
	        mv.visitVarInsn(ASTORE, throwableObj);
	        
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
	        // When try-catch mode is off, reporting is skipped and the throwable
	        // is rethrown.
	        mv.visitJumpInsn(IFEQ, handlerEnd);
	        
	        Label exitLabel = new Label();
	        mv.visitLabel(exitLabel);
	        // Mode on: close the backend call, report the Throwable, then jump to the default
	        // return.
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V");
	        mv.visitVarInsn(ALOAD, throwableObj);
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor",  "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
	        mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        mv.visitLabel(handlerEnd);
	        mv.visitVarInsn(ALOAD, throwableObj);
	        // Mode off: rethrow the stored Throwable.
	        mv.visitInsn(ATHROW);

	        mv.visitLabel(dCatchBlockEnd);
	        
			// For the asynchronous void overloads this is a bare RETURN; for count it is LCONST_0
			// with LRETURN.
			addReturnStatementInFinally(mv);
		}


		/**
		 * Maps methRetType to a zero-like constant and return opcode, written straight to mv.
		 */
		private void addReturnStatementInFinally(MethodVisitor mv) {
			switch(methRetType) {
			case RTYPE_OBJECT: 
				mv.visitInsn(ACONST_NULL);
				mv.visitInsn(ARETURN);
				break;
			case RTYPE_INT_CHAR_BYTE_SHORT_BOOL: 
				mv.visitInsn(ICONST_0);
				mv.visitInsn(IRETURN);
				break;
			case RTYPE_LONG: 
				mv.visitInsn(LCONST_0);
				mv.visitInsn(LRETURN);
				break;
			case RTYPE_FLOAT:
				mv.visitInsn(FCONST_0);
				mv.visitInsn(FRETURN);
				break;
			case RTYPE_DOUBLE: 
				mv.visitInsn(DCONST_0);
				mv.visitInsn(DRETURN);
				break;
			default: 
				mv.visitInsn(RETURN);
			}
		}

		/**
		 * Registers the catch-all, appends the handler and forwards limits raised by 16 and 4.
		 */
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
			addTryFinallyCodeCallout(mv);
			super.visitMaxs(maxStack + 16, maxLocals + 4);
		}
	}
	
	/***
	 *BigQuery Adapter starts
	 * 
	 **/
	
	private class DBMethodProcessorForBigQuery extends TryCatchLocalAdapter {

		
		/**
		 * Labels of the BigQuery processor, which hooks only Bigquery$Jobs.query: entry reports
		 * the first String parameter and the query text of the QueryRequest, and each return or
		 * throw closes the record; the handler and default return are built as in the other
		 * processors.
		 */
		private final Label dTryBlockStart = new Label();
		private final Label dTryBlockEnd = new Label();
		private final Label dhandler = new Label();
		private final Label dCatchBlockEnd = new Label();

		/**
		 * Slot for the caught Throwable, reserved during construction.
		 */
		private int throwableObj = newLocal(Type.LONG_TYPE);

		/**
		 * query returns a Bigquery$Jobs$Query object, so the descriptor classification gives
		 * RTYPE_OBJECT.
		 */
		private int methRetType = RTYPE_OBJECT;

		/**
		 * Full signature compared with equals on entry and exit.
		 */
		private String fq_method_name;

		/**
		 * Same construction order as the other processors.
		 */
		public DBMethodProcessorForBigQuery(String fqmname, String methodName, int access, String desc, MethodVisitor mv) {
			super(Opcodes.ASM7, access, methodName, desc, mv);
			setReturnTypeMethod(desc);
			fq_method_name = fqmname;
		}

		/**
		 * Example: the query signature ends in
		 * )Lcom/google/api/services/bigquery/Bigquery$Jobs$Query;, so the character after ')' is
		 * 'L' and the result is RTYPE_OBJECT.
		 */
		private void setReturnTypeMethod(String desc) {
			methRetType = RTYPE_OBJECT;
			try {
				int rTypeStartIdx = desc.indexOf(41) + 1; //rightParenIndex + 1
				char firstChar = desc.charAt(rTypeStartIdx);

				switch (firstChar) {
				case 'J': methRetType = RTYPE_LONG;
				break;
				case 'Z': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'B': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'C': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'S': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'I': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'F': methRetType = RTYPE_FLOAT;
				break;
				case 'D': methRetType = RTYPE_DOUBLE;
				break;
				case 'L': methRetType = RTYPE_OBJECT;
				break;
				case '[': methRetType = RTYPE_OBJECT;
				break;
				default:
					methRetType = 5; //Return or V
				}

			} catch (Exception e) {
				// Printed only above log level 5; methRetType stays RTYPE_OBJECT.
				if(NDHelper.logLevel > 5)
					e.printStackTrace();
			}

		}

		/**
		 * Builds the protected entry section with the BigQuery hook.
		 */
		@Override
		public void visitCode() {
			super.visitCode();
			// Reserves a long local and records its index in the outer startTime field.
			startTime = newLocal(Type.LONG_TYPE);
			Label startLabel = new Label();
			mv.visitLabel(startLabel);
			mv.visitLabel(dTryBlockStart);

			// Opens the entry section that addCatchBlockOnMethodEntry closes.
			super.addTryBlockOnMethodEntry(mv);

			if (fq_method_name.equals("com.google.api.services.bigquery.Bigquery$Jobs.query(Ljava/lang/String;Lcom/google/api/services/bigquery/model/QueryRequest;)Lcom/google/api/services/bigquery/Bigquery$Jobs$Query;")) {
				// Slot 1 is the String parameter, pushed as is.
				mv.visitVarInsn(Opcodes.ALOAD, 1);
				// Slot 2 is the QueryRequest; getQuery replaces it on the stack with the query
				// string.
				mv.visitVarInsn(Opcodes.ALOAD, 2);
				mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/google/api/services/bigquery/model/QueryRequest", "getQuery", "()Ljava/lang/String;");

				// Stack at the call: the String parameter, then the query text, matching the
				// two-String descriptor.
				mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpBigQueryMethodOnEntry", "(Ljava/lang/String;Ljava/lang/String;)V"); 

			}
			// Closes the entry section after the hook.
			addCatchBlockOnMethodEntry(mv);
		}

		/**
		 * Adds the exit hook before returns and throws of query only.
		 */
		@Override
		public void visitInsn(int opcode) {
			
			if (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW)  {
		 		
		 		if ((( fq_method_name.equals("com.google.api.services.bigquery.Bigquery$Jobs.query(Ljava/lang/String;Lcom/google/api/services/bigquery/model/QueryRequest;)Lcom/google/api/services/bigquery/Bigquery$Jobs$Query;")))) {

		 			// The Query object being returned stays on the stack beneath this void call.
		 			mv.visitMethodInsn(INVOKESTATIC , "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpDBCallOutRecordForNoSQLDBExit", "()V");
	
		 		}
		    }
		   
			// Forwarded through the superclass, as in the MongoDB processor.
			super.visitInsn(opcode);
		}


		/**
		 * Same handler layout as the MongoDB processor.
		 */
		private void addTryFinallyCodeCallout(MethodVisitor mv) {      

			mv.visitLabel(dTryBlockEnd);

			mv.visitJumpInsn(GOTO, dCatchBlockEnd);

			// Catch handler: report the exception, then rethrow it
			mv.visitLabel(dhandler);
			Label handlerEnd = new Label();

			// One Throwable on the stack, locals as in the previous frame.
			mv.visitFrame(F_SAME1,  0, null, 1, new Object[] {"java/lang/Throwable"});
			mv.visitVarInsn(ASTORE, throwableObj);

			mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
			// When try-catch mode is off, reporting is skipped and the throwable
			// is rethrown.
			mv.visitJumpInsn(IFEQ, handlerEnd);

			Label exitLabel = new Label();
			mv.visitLabel(exitLabel);
			// Mode on: close the backend call, report the Throwable, then jump to the default
			// return.
			mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V");
			mv.visitVarInsn(ALOAD, throwableObj);
			mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor",  "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
			mv.visitJumpInsn(GOTO, dCatchBlockEnd);

			mv.visitLabel(handlerEnd);
			mv.visitVarInsn(ALOAD, throwableObj);
			// Mode off: rethrow the stored Throwable.
			mv.visitInsn(ATHROW);

			mv.visitLabel(dCatchBlockEnd);

			// For query the default return is ACONST_NULL with ARETURN.
			addReturnStatementInFinally(mv);
		}


		/**
		 * Maps methRetType to a zero-like constant and return opcode, written straight to mv.
		 */
		private void addReturnStatementInFinally(MethodVisitor mv) {
			switch(methRetType) {
			case RTYPE_OBJECT: 
				mv.visitInsn(ACONST_NULL);
				mv.visitInsn(ARETURN);
				break;
			case RTYPE_INT_CHAR_BYTE_SHORT_BOOL: 
				mv.visitInsn(ICONST_0);
				mv.visitInsn(IRETURN);
				break;
			case RTYPE_LONG: 
				mv.visitInsn(LCONST_0);
				mv.visitInsn(LRETURN);
				break;
			case RTYPE_FLOAT:
				mv.visitInsn(FCONST_0);
				mv.visitInsn(FRETURN);
				break;
			case RTYPE_DOUBLE: 
				mv.visitInsn(DCONST_0);
				mv.visitInsn(DRETURN);
				break;
			default: 
				mv.visitInsn(RETURN);
			}
		}

		/**
		 * Registers the catch-all, appends the handler and forwards limits raised by 16 and 4.
		 */
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
			addTryFinallyCodeCallout(mv);
			super.visitMaxs(maxStack + 16, maxLocals + 4);
		}
	}
	
	/***
	 *Jedis adapter starts
	 * 
	 **/
	private class DBMethodProcessorForJedis extends TryCatchLocalAdapter {
		
		/**
		 * Fields of the Jedis processor, which reports host, port and the plain method name on
		 * entry to each wrapped Jedis or BinaryJedis method and calls
		 * dumpCallOutRecordForJedisExit before each of its returns and throws; unlike the other
		 * processors neither hook depends on the signature.
		 */
		private String fq_method_name;
		/**
		 * Plain method name, e.g. get, pushed as the command name on entry.
		 */
		private String name;

		/**
		 * Bound the catch-all region in the same way as in the other processors.
		 */
		private final Label dTryBlockStart = new Label();
		private final Label dTryBlockEnd = new Label();
		private final Label dhandler = new Label();
		private final Label dCatchBlockEnd = new Label();

		/**
		 * Slot for the caught Throwable, reserved during construction.
		 */
		private int throwableObj = newLocal(Type.LONG_TYPE);

		/**
		 * Drives the default return at the end of the handler.
		 */
		private int methRetType = RTYPE_OBJECT;
		
		/**
		 * name comes from visitMethod's name argument, so it carries no descriptor.
		 */
		public DBMethodProcessorForJedis(String fqmname, String methodName, int access, String desc, MethodVisitor mv) {
			super(Opcodes.ASM7, access, methodName, desc, mv);
			setReturnTypeMethod(desc);
			fq_method_name = fqmname;
			name = methodName;
		}
		/**
		 * Example: a descriptor ending in )Ljava/lang/String; gives RTYPE_OBJECT; one ending in )J
		 * gives RTYPE_LONG and LCONST_0 on the handler path.
		 */
		private void setReturnTypeMethod(String desc) {
			methRetType = RTYPE_OBJECT;
			try {
				int rTypeStartIdx = desc.indexOf(41) + 1; //rightParenIndex + 1
				char firstChar = desc.charAt(rTypeStartIdx);

				switch (firstChar) {
				case 'J': methRetType = RTYPE_LONG;
				break;
				case 'Z': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'B': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'C': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'S': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'I': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'F': methRetType = RTYPE_FLOAT;
				break;
				case 'D': methRetType = RTYPE_DOUBLE;
				break;
				case 'L': methRetType = RTYPE_OBJECT;
				break;
				case '[': methRetType = RTYPE_OBJECT;
				break;
				default:
					methRetType = 5; //Return or V
				}

			} catch (Exception e) {
				// Printed only above log level 5; methRetType stays RTYPE_OBJECT.
				if(NDHelper.logLevel > 5)
					e.printStackTrace();
			}

		}
		
		/**
		 * Unlike the other processors this visitCode reserves no startTime local.
		 */
		@Override
		public void visitCode() {
			super.visitCode();
			Label startLabel = new Label();
			mv.visitLabel(startLabel);
			// The range starts before the entry hook, so the cast and field read below lie inside
			// it.
			mv.visitLabel(dTryBlockStart);
			
			// Opens the entry section that addCatchBlockOnMethodEntry closes.
			super.addTryBlockOnMethodEntry(mv);
			
			// mname here is the outer adapter's field, which is the name plus descriptor of the
			// method being visited. visitMethod has already excluded constructors.
			if (!mname.startsWith("<init>")) {
				// Host and port are read from the client field declared on BinaryJedis. The
				// CHECKCAST lets GETFIELD name BinaryJedis as the owner; if this is not a
				// BinaryJedis the cast throws ClassCastException, which lies inside the Throwable
				// handler's range.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitTypeInsn(CHECKCAST, "redis/clients/jedis/BinaryJedis");
				mv.visitFieldInsn(GETFIELD, "redis/clients/jedis/BinaryJedis", "client", "Lredis/clients/jedis/Client;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "redis/clients/jedis/Client", "getHost", "()Ljava/lang/String;");

				// The cast and field read are repeated for the port, since the host string already
				// occupies the stack.
				mv.visitVarInsn(ALOAD, 0);
				mv.visitTypeInsn(CHECKCAST, "redis/clients/jedis/BinaryJedis");
				mv.visitFieldInsn(GETFIELD, "redis/clients/jedis/BinaryJedis", "client", "Lredis/clients/jedis/Client;");
				mv.visitMethodInsn(INVOKEVIRTUAL, "redis/clients/jedis/Client", "getPort", "()I");

				// The plain method name labels the record, for example get, rather than a wire
				// command.
				mv.visitLdcInsn(name); 
				// Stack at the call: host, port as int, method name, matching the descriptor.
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpJedisCalloutData", "(Ljava/lang/String;ILjava/lang/String;)V");
			}
			
			// Closes the entry section after the hook.
			addCatchBlockOnMethodEntry(mv);
		}
		
		/**
		 * Every return and throw gets the exit hook, with no name test, pairing with the
		 * unconditional entry call.
		 */
		@Override
		public void visitInsn(int opcode) {		

		    if (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW)  {		   
		 		mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpCallOutRecordForJedisExit", "()V");
				}
			
			// Forwarded with mv.visitInsn, so the instruction does not pass through
			// TryCatchLocalAdapter.visitInsn; the MongoDB, DynamoDB, Cloudant, Bigtable, NewMongo
			// and BigQuery processors forward through super instead.
			mv.visitInsn(opcode);
		}

		/**
		 * Same handler layout as the MongoDB processor.
		 */
		private void addTryFinallyCodeCallout(MethodVisitor mv) {

			mv.visitLabel(dTryBlockEnd);

			mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        // Catch handler: report the exception, then rethrow it
			mv.visitLabel(dhandler);
	        Label handlerEnd = new Label();

	        // One Throwable on the stack, locals as in the previous frame.
	        mv.visitFrame(F_SAME1,  0, null, 1, new Object[] {"java/lang/Throwable"});
	        mv.visitVarInsn(ASTORE, throwableObj);

	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
	        // When try-catch mode is off, reporting is skipped and the throwable
	        // is rethrown.
	        mv.visitJumpInsn(IFEQ, handlerEnd);
	        
	        Label exitLabel = new Label();
	        mv.visitLabel(exitLabel);
	        // Mode on: close the backend call, report the Throwable, then jump to the default
	        // return.
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V");
	        mv.visitVarInsn(ALOAD, throwableObj);
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor",  "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
	        mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        mv.visitLabel(handlerEnd);
	        mv.visitVarInsn(ALOAD, throwableObj);
	        // Mode off: rethrow the stored Throwable.
	        mv.visitInsn(ATHROW);

	        mv.visitLabel(dCatchBlockEnd);
	        
			// A Jedis method returning a long would end here with LCONST_0 and LRETURN.
			addReturnStatementInFinally(mv);
		}
		
		/**
		 * Maps methRetType to a zero-like constant and return opcode, written straight to mv.
		 */
		private void addReturnStatementInFinally(MethodVisitor mv) {
			switch(methRetType) {
			case RTYPE_OBJECT: 
				mv.visitInsn(ACONST_NULL);
				mv.visitInsn(ARETURN);
				break;
			case RTYPE_INT_CHAR_BYTE_SHORT_BOOL: 
				mv.visitInsn(ICONST_0);
				mv.visitInsn(IRETURN);
				break;
			case RTYPE_LONG: 
				mv.visitInsn(LCONST_0);
				mv.visitInsn(LRETURN);
				break;
			case RTYPE_FLOAT:
				mv.visitInsn(FCONST_0);
				mv.visitInsn(FRETURN);
				break;
			case RTYPE_DOUBLE: 
				mv.visitInsn(DCONST_0);
				mv.visitInsn(DRETURN);
				break;
			default: 
				mv.visitInsn(RETURN);
			}
		}
		
		/**
		 * Registers the catch-all, appends the handler and forwards limits raised by 16 and 4.
		 */
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
			addTryFinallyCodeCallout(mv);
			super.visitMaxs(maxStack + 16, maxLocals + 4);
		}
	}
	
	/**
	 * Instruments the two Jedis methods shared by all commands: Connection.sendCommand reports
	 * host, port and the Protocol$Command text on entry, and Protocol.process calls
	 * dumpCallOutRecordForJedisExit before each return or throw. The record opened in sendCommand
	 * is therefore closed only when a process method returns or throws.
	 */
	private class DBMethodProcessorForCommonJedis extends TryCatchLocalAdapter {
		
		/**
		 * Full signature of sendCommand or process; each hook tests for one of them.
		 */
		private String fq_method_name;
		/**
		 * Plain method name passed in by visitMethod.
		 */
		private String name;

		/**
		 * Bound the catch-all region in the same way as in the other processors.
		 */
		private final Label dTryBlockStart = new Label();
		private final Label dTryBlockEnd = new Label();
		private final Label dhandler = new Label();
		private final Label dCatchBlockEnd = new Label();

		/**
		 * Slot for the caught Throwable, reserved during construction.
		 */
		private int throwableObj = newLocal(Type.LONG_TYPE);

		/**
		 * sendCommand and process both return objects, so both get RTYPE_OBJECT and a null default
		 * return.
		 */
		private int methRetType = RTYPE_OBJECT;
		
		/**
		 * Same construction order as the other processors.
		 */
		public DBMethodProcessorForCommonJedis(String fqmname, String methodName, int access, String desc, MethodVisitor mv) {
			super(Opcodes.ASM7, access, methodName, desc, mv);
			setReturnTypeMethod(desc);
			fq_method_name = fqmname;
			name = methodName;
		}
		/**
		 * Example: process(...)Ljava/lang/Object; has 'L' after ')', giving RTYPE_OBJECT.
		 */
		private void setReturnTypeMethod(String desc) {
			methRetType = RTYPE_OBJECT;
			try {
				int rTypeStartIdx = desc.indexOf(41) + 1; //rightParenIndex + 1
				char firstChar = desc.charAt(rTypeStartIdx);

				switch (firstChar) {
				case 'J': methRetType = RTYPE_LONG;
				break;
				case 'Z': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'B': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'C': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'S': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'I': methRetType = RTYPE_INT_CHAR_BYTE_SHORT_BOOL;
				break;
				case 'F': methRetType = RTYPE_FLOAT;
				break;
				case 'D': methRetType = RTYPE_DOUBLE;
				break;
				case 'L': methRetType = RTYPE_OBJECT;
				break;
				case '[': methRetType = RTYPE_OBJECT;
				break;
				default:
					methRetType = 5; //Return or V
				}

			} catch (Exception e) {
				// Printed only above log level 5; methRetType stays RTYPE_OBJECT.
				if(NDHelper.logLevel > 5)
					e.printStackTrace();
			}

		}
		
		/**
		 * Reserves no startTime local, like the Jedis processor.
		 */
		@Override
		public void visitCode() {
			super.visitCode();
			Label startLabel = new Label();
			mv.visitLabel(startLabel);
			// The range starts before the entry hook.
			mv.visitLabel(dTryBlockStart);
			
			// Opens the entry section that addCatchBlockOnMethodEntry closes.
			super.addTryBlockOnMethodEntry(mv);
			
			// Only sendCommand gets an entry call; process, routed here as well, passes through
			// with just the protected range.
			if (fq_method_name.equals("redis.clients.jedis.Connection.sendCommand(Lredis/clients/jedis/Protocol$Command;[[B)Lredis/clients/jedis/Connection;")) {
				mv.visitVarInsn(ALOAD, 0);
				// Host and port are read through Connection's own getters on this, without a cast.
				mv.visitMethodInsn(INVOKEVIRTUAL, "redis/clients/jedis/Connection", "getHost", "()Ljava/lang/String;");

				mv.visitVarInsn(ALOAD, 0);
				mv.visitMethodInsn(INVOKEVIRTUAL, "redis/clients/jedis/Connection", "getPort", "()I");

				// Slot 1 is the Protocol$Command argument; its toString text serves as the command
				// name.
				mv.visitVarInsn(ALOAD, 1);
				mv.visitMethodInsn(INVOKEVIRTUAL, "redis/clients/jedis/Protocol$Command", "toString", "()Ljava/lang/String;");

				// Stack at the call: host, port as int, command text, the same descriptor the
				// Jedis processor uses.
				mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpJedisCalloutData", "(Ljava/lang/String;ILjava/lang/String;)V");
			}
			
			// Closes the entry section after the hook.
			addCatchBlockOnMethodEntry(mv);
		}
		
		/**
		 * Adds the exit hook only before returns and throws of Protocol.process.
		 */
		@Override
		public void visitInsn(int opcode) {		

		    if (opcode >= IRETURN && opcode <= RETURN || opcode == ATHROW)  {
		 		if ((( fq_method_name.startsWith("redis.clients.jedis.Protocol.process(Lredis/clients/util/RedisInputStream;)Ljava/lang/Object;")))) {
		 			// sendCommand's returns pass through untouched, so its record stays open until
		 			// process returns or throws.
		 			mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDNoSQLProcessor", "dumpCallOutRecordForJedisExit", "()V");
		    	}
		    }
			// Forwarded with mv.visitInsn, like the Jedis processor, not through the superclass.
			mv.visitInsn(opcode);
		}

		/**
		 * Same handler layout as the MongoDB processor.
		 */
		private void addTryFinallyCodeCallout(MethodVisitor mv) {

			mv.visitLabel(dTryBlockEnd);

			mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        // Catch handler: report the exception, then rethrow it
			mv.visitLabel(dhandler);
	        Label handlerEnd = new Label();

	        // One Throwable on the stack, locals as in the previous frame.
	        mv.visitFrame(F_SAME1,  0, null, 1, new Object[] {"java/lang/Throwable"});
	        mv.visitVarInsn(ASTORE, throwableObj);

	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSys", "isEnableTrycatchMode", "()Z");
	        // When try-catch mode is off, reporting is skipped and the throwable
	        // is rethrown.
	        mv.visitJumpInsn(IFEQ, handlerEnd);
	        
	        Label exitLabel = new Label();
	        mv.visitLabel(exitLabel);
	        // Mode on: close the backend call, report the Throwable, then jump to the default
	        // return.
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor", "exitOnBackendCallExceptionCase", "()V");
	        mv.visitVarInsn(ALOAD, throwableObj);
	        mv.visitMethodInsn(INVOKESTATIC, "com/dorrerio/ndutils/NDSQLProcessor",  "handleDBCallOutExceptionCase", "(Ljava/lang/Throwable;)V");
	        mv.visitJumpInsn(GOTO, dCatchBlockEnd);

	        mv.visitLabel(handlerEnd);
	        mv.visitVarInsn(ALOAD, throwableObj);
	        // Mode off: rethrow the stored Throwable.
	        mv.visitInsn(ATHROW);

	        mv.visitLabel(dCatchBlockEnd);
	        
			// Both instrumented methods return objects, so this emits ACONST_NULL with ARETURN.
			addReturnStatementInFinally(mv);
		}
		
		/**
		 * Maps methRetType to a zero-like constant and return opcode, written straight to mv.
		 */
		private void addReturnStatementInFinally(MethodVisitor mv) {
			switch(methRetType) {
			case RTYPE_OBJECT: 
				mv.visitInsn(ACONST_NULL);
				mv.visitInsn(ARETURN);
				break;
			case RTYPE_INT_CHAR_BYTE_SHORT_BOOL: 
				mv.visitInsn(ICONST_0);
				mv.visitInsn(IRETURN);
				break;
			case RTYPE_LONG: 
				mv.visitInsn(LCONST_0);
				mv.visitInsn(LRETURN);
				break;
			case RTYPE_FLOAT:
				mv.visitInsn(FCONST_0);
				mv.visitInsn(FRETURN);
				break;
			case RTYPE_DOUBLE: 
				mv.visitInsn(DCONST_0);
				mv.visitInsn(DRETURN);
				break;
			default: 
				mv.visitInsn(RETURN);
			}
		}
		
		/**
		 * Registers the catch-all, appends the handler and forwards limits raised by 16 and 4.
		 */
		@Override
		public void visitMaxs(int maxStack, int maxLocals) {
			super.visitTryCatchBlock(dTryBlockStart, dTryBlockEnd, dhandler, "java/lang/Throwable");
			addTryFinallyCodeCallout(mv);
			super.visitMaxs(maxStack + 16, maxLocals + 4);
		}
	}
}
