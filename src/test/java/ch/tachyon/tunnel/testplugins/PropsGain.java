package ch.tachyon.tunnel.testplugins;

/** {@link Smoother} whose annotations are all in its properties file. */
public class PropsGain extends Smoother {
}
