/*
 * Has no members, so implementing it adds no methods.
 */
package com.e23.ajn.swipe.interfaces;

public interface SwipeItemMangerInterface {



}
