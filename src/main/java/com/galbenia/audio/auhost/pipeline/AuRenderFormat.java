/*
 * The format of one phrase an Audio Unit rendered: its sample rate and its channel count. A render
 * driver hands it to an AuRenderSink before the first block, so the sink knows how to read the
 * channel-first blocks that follow. The values are carried as given; each sink checks what it
 * needs (the block buffer rejects a channel count below one).
 */
package com.galbenia.audio.auhost.pipeline;

/**
 * The sample rate and channel count of a rendered phrase.
 *
 * @param sampleRate   frames per second of the phrase
 * @param channelCount the number of channels in each block
 */
public record AuRenderFormat(int sampleRate, int channelCount) {
}
