/*
 * Stand-in for the NetEase network diagnosis agent (not served): told the report of a host.
 */
package com.netease.mam.agent.netdiagno;

public interface OnNetDiagnoListener {
    void onNetDiagnoFinished(String host, String report);
}
