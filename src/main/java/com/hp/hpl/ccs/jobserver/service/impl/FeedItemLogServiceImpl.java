/*
 * Binds the feed-item-log service interface to the generic CRUD implementation and adds nothing of
 * its own.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.jobserver.service.FeedItemLogService;
import com.hp.hpl.ccs.service.impl.CRUDServiceImpl;

public class FeedItemLogServiceImpl <T> extends CRUDServiceImpl<T> implements FeedItemLogService{}
