/*
 * Declares the contract for an agent object: start, resume and shutdown calls, readiness and
 * activity checks, and accessors for its options, main and worker handlers, agent thread,
 * harvester, harvest data and network checker.
 */
package com.welvilio.agent.android;

import android.os.Handler;

import welvilio.com.welvilio.agent.android.NetworkChecker;
import welvilio.com.welvilio.agent.android.harvest.ActivityResultProvider;
import welvilio.com.welvilio.agent.android.harvest.ConfigHarvester;

public interface AgentConfig {

    void start();

    boolean isReady();

    boolean isActive();

    void resume();

    AgentContext getOptions();

    Handler getMainHandler();

    Handler getWorkerHandler();

    Thread getAgentThread();

    AgentContext getAgentConfig();

    ConfigHarvester getHarvester();

    ActivityResultProvider getHarvestData();

    NetworkChecker getNetworkChecker();

    void shutdown();
}
