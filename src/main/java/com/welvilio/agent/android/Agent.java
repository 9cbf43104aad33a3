package com.welvilio.agent.android;

import com.welvilio.agent.android.instrumentation.ClassRewriter;

/**
 * Holds the running agent and the versions of the agent and of the class rewriter. The rewriter,
 * the app's build tool, stamps its version here; this build carries the agent's own version in
 * its place.
 */
@ClassRewriter(version = Agent.VERSION)
public final class Agent {

    /**
     * One constant serves both as the rewriter stamp and as the agent version that getAgentVersion
     * returns.
     */
    static final String VERSION = "1.0.0";

    public static String CLASSREWRITER_VERSION = "";

    /**
     * Null until setImpl; AgentCore.initialize sets it before starting the agent.
     */
    private static AgentConfig impl;

    private Agent() {
    }

    public static String getAgentVersion() {
        return VERSION;
    }

    public static AgentConfig getImpl() {
        return impl;
    }

    public static void setImpl(AgentConfig agent) {
        impl = agent;
    }
}
