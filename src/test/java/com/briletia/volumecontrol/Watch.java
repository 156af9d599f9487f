/*
 * Mocks the Play Services client and the watch for the tests. Every call the client enqueues goes
 * to answer(), which records any message and completes the call at once with this object as its
 * result. That result serves both as the node list and as the send outcome. The lists are
 * thread-safe because service worker threads add messages while test threads read them.
 */
package com.briletia.volumecontrol;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.*;

import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test stand-in for Play Services and the watch: a client whose wearable calls answer at once with
 * the nodes a test connects, keeping each message sent to them.
 */
class Watch implements NodeApi.GetConnectedNodesResult, MessageApi.SendMessageResult {
    record Message(String node, String path, byte[] data) {
    }

    final GoogleApiClient client = mock(GoogleApiClient.class);
    /**
     * Written from service worker threads and read from the test thread, hence the copy-on-write
     * list.
     */
    final List<Message> sent = new CopyOnWriteArrayList<>();
    private final List<Node> nodes = new CopyOnWriteArrayList<>();

    Watch() {
        when(client.getLooper()).thenReturn(Looper.getMainLooper());
        // Each enqueued pending call is completed inside enqueue, so a later await() returns
        // without waiting.
        doAnswer(call -> answer(call.getArgument(0))).when(client).enqueue(any());
    }

    /**
     * Nodes are kept in connect order, so messages go out in that order.
     */
    void connect(String id) {
        Node node = mock(Node.class);
        when(node.getId()).thenReturn(id);
        nodes.add(node);
    }

    // A queued send holds its node id, path and payload, in that order; a node query holds none.
    @SuppressWarnings("unchecked")
    private Object answer(BasePendingResult<Watch> call) throws IllegalAccessException {
        List<Object> values = new ArrayList<>();
        for (Field field : call.getClass().getDeclaredFields()) {
            field.setAccessible(true);
            values.add(field.get(call));
        }
        // A call with no fields of its own is a node query and is not recorded.
        if (!values.isEmpty()) {
            sent.add(new Message((String) values.get(0), (String) values.get(1), (byte[]) values.get(2)));
        }
        // The same Watch object is the result for both kinds of call, giving success status and
        // the current nodes.
        call.setResult(this);
        return call;
    }

    @Override
    public Status getStatus() {
        return Status.RESULT_SUCCESS;
    }

    @Override
    public List<Node> getNodes() {
        // A copy is returned, so a node connected later does not change a list that a caller is
        // iterating.
        return new ArrayList<>(nodes);
    }

    @Override
    public int getRequestId() {
        return 0;
    }
}
