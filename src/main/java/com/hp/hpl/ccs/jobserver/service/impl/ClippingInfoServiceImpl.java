/*
 * Binds the clipping-info service interface to the generic CRUD implementation and adds nothing of
 * its own.
 */
package com.hp.hpl.ccs.jobserver.service.impl;

import com.hp.hpl.ccs.jobserver.service.ClippingInfoService;
import com.hp.hpl.ccs.service.impl.CRUDServiceImpl;

public class ClippingInfoServiceImpl <T> extends CRUDServiceImpl<T> implements ClippingInfoService{}
