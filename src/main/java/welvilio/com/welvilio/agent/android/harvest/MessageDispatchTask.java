/*
 * Each run posts an empty message with code 5 to the agent's worker handler, unless the agent
 * state is paused.
 */
package welvilio.com.welvilio.agent.android.harvest;

import welvilio.state.AgentState;

import com.welvilio.agent.android.Agent;

public final class MessageDispatchTask implements Runnable
{
    @Override
    public final void run() {
        if (AgentState.getInstance().isPaused()) {
            return;
        }
        Agent.getImpl().getWorkerHandler().sendEmptyMessage(5);
    }
}
