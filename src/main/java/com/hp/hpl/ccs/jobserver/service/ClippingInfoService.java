/*
 * Declares a service interface with no methods, so implementers take on no contract.
 */
package com.hp.hpl.ccs.jobserver.service;

public interface ClippingInfoService {
}
