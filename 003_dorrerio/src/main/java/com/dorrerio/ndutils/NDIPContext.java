/*
 * Holds mutable per-instance state as plain fields with getters and setters: two tier start time
 * values, backend type, name, subtype and call depth, a callout sequence number, a network delay,
 * a backend URL value kept as a long, a lazily created SQL text buffer and a throwable depth
 * counter. Reset methods return single fields to their initial values.
 */
package com.dorrerio.ndutils;

public class NDIPContext {
	private long tierStartTime = 0;
	private long tierStartTimeInNano = 0;
	private boolean isHttpCallOut = true;
	/**
	 * -1 is the initial value here and for backendSubType, which resetBackendSubType restores;
	 * tierBackendName likewise returns to "" through resetTierBackendName.
	 */
	private int tierBackendType = -1;
	private String tierBackendName = "";
	private int backendCallDepth = 0;
	private long backendSubType = -1;
	private String CassandraAdd = null;
	private long SeqNumberForTierCallOut = 0;
	private StringBuilder sqlRecord = null;
	private long TierBackendURL = 0;
	private long networkDelayInRequest = 0;
	/**
	 * Only this field is volatile, so only its writes are guaranteed visible to other threads
	 * without further synchronization.
	 */
	private volatile int throwableOutOfBoundDepth = 0;
	
	
	public int getThrowableOutOfBoundDepth() {
		return throwableOutOfBoundDepth;
	}

	public void setThrowableOutOfBoundDepth(int throwableOutOfBoundDepth) {
		this.throwableOutOfBoundDepth = throwableOutOfBoundDepth;
	}

	public long getNetworkDelayInRequest() {
		return networkDelayInRequest;
	}

	public void setNetworkDelayInRequest(long networkDelayInRequest) {
		this.networkDelayInRequest = networkDelayInRequest;
	}

	public long getTierBackendURL() {
		return TierBackendURL;
	}

	public void setTierBackendURL(long tierBackendURL) {
		TierBackendURL = tierBackendURL;
	}

	
	public long getTierStartTime() {
		return tierStartTime;
	}
	
	public void setTierStartTime(long tierStartTime) {
		this.tierStartTime = tierStartTime;
	}

	public long getTierStartTimeInNano() {
		return tierStartTimeInNano;
	}

	public void setTierStartTimeInNano(long tierStartTimeInNano) {
		this.tierStartTimeInNano = tierStartTimeInNano;
	}


	public boolean isHttpCallOut() {
		return isHttpCallOut;
	}

	public void setHttpCallOut(boolean isHttpCallOut) {
		this.isHttpCallOut = isHttpCallOut;
	}

	public int getTierBackendType() {
		return tierBackendType;
	}

	public void setTierBackendType(int tierBackendType) {
		this.tierBackendType = tierBackendType;
	}

	public String getTierBackendName() {
		return tierBackendName;
	}

	public void setTierBackendName(String tierBackendName) {
		this.tierBackendName = tierBackendName;
	}
	
	public void resetTierBackendName() {
		this.tierBackendName = "";
	}

	public int getBackendCallDepth() {
		return backendCallDepth;
	}

	public void setBackendCallDepth(int backendCallDepth) {
		this.backendCallDepth = backendCallDepth;
	}

	public long getBackendSubType() {
		return backendSubType;
	}

	public void setBackendSubType(long backendSubType) {
		this.backendSubType = backendSubType;
	}
	
	public void resetBackendSubType() {
		this.backendSubType = -1;
	}
	
	
	/**
	 * Creates a buffer with initial capacity 16384 on the first call and returns that same buffer
	 * afterwards; setSqlRecord(null) makes the next call allocate a new one.
	 */
	public StringBuilder getSqlRecord() {
		if (sqlRecord == null)
			sqlRecord = new StringBuilder(16384);
		return sqlRecord;
	}

	public void setSqlRecord(StringBuilder sqlRecord){
		this.sqlRecord = sqlRecord;
	}
	
	public String getCassandraAdd() {
		return CassandraAdd;
	}

	public void setCassandraAdd(String cassandraAdd) {
		CassandraAdd = cassandraAdd;
	}
	
	/**
	 * Restores the initial null.
	 */
	public void resetCassandraAdd() {
		CassandraAdd = null;
	}

	public long getSeqNumberForTierCallOut() {
		return SeqNumberForTierCallOut;
	}
	public void setSeqNumberForTierCallOut(long seqNumberForTierCallOut) {
		SeqNumberForTierCallOut = seqNumberForTierCallOut;
	}
}
