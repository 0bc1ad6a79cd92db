/*
 * Stand-in for the outside decoder's buffer queue: a thread-safe FIFO of byte buffers.
 */
package com.microembed.sccodec;

import java.util.concurrent.ConcurrentLinkedQueue;

public class QueueOfVideoBuffer extends ConcurrentLinkedQueue<byte[]> {
}
