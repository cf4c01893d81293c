package ch.tachyon.tunnel.engine.bridges.chan;

/**
 * Processing info of one part of the channels of a stream: the index of its channel and how many
 * channels the whole stream has.
 */
public interface IChanPartInfo {
	int getChanIndex();
	int getTotalNbChannels();
}
