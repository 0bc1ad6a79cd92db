/*
 * Stand-in for the outside decoder's frame queue: a thread-safe FIFO of frames.
 */
package com.microembed.sccodec;

import java.util.concurrent.ConcurrentLinkedQueue;

public class QueueOfVideoData extends ConcurrentLinkedQueue<mFrameData> {
}
