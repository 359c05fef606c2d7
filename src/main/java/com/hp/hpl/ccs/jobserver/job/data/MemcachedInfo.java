package com.hp.hpl.ccs.jobserver.job.data;

/**
 * Element type of ACStatus.memCacheInfos; the code reads no member of it.
 */
public class MemcachedInfo {
}
