/*
 * Checks how the engine presents a plugin to the host. Name, category, description and
 * documentation are read from annotations, from a properties file or from the class name. The
 * parameter list is checked for names, units, ranges and values. Most tests go through load, which
 * wraps the plugin as a single-channel effect and loads it before any parameter is read or set,
 * because defaults are applied at load. Values are set and read back both by name and through
 * ParameterDefinition. Out-of-range values and unknown names must throw IllegalArgumentException.
 */
package ch.tachyon.tunnel.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.common.ProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.host.effect.IPushEffect;
import ch.tachyon.tunnel.host.effect.ISingleChanEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.testplugins.DynamicGain;
import ch.tachyon.tunnel.testplugins.Gain;
import ch.tachyon.tunnel.testplugins.Host;
import ch.tachyon.tunnel.testplugins.McPushScale;
import ch.tachyon.tunnel.testplugins.PropsGain;

import java.io.BufferedReader;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** An effect's metadata and its parameters. */
class ParametersTest {
	private final Engine engine = new Engine();
	private final ProcessingInfo info = Host.info(1, 100);

	/**
	 * Gets the plugin wrapped as ISingleChanEffect and loads it with the shared info, so parameter
	 * defaults are in place before a test reads them.
	 */
	private ISingleChanEffect load(Class<? extends IPlugin> pluginClass) {
		ISingleChanEffect effect = engine.getStaticPlugin(ISingleChanEffect.class, pluginClass);
		effect.load(info);
		return effect;
	}

	@Test
	void metadataComesFromTheAnnotations() throws Exception {
		ISingleChanEffect effect = load(Gain.class);
		assertEquals("Gain Stage", effect.getName());
		assertEquals("Dynamics", effect.getCategory());
		assertEquals("Multiplies the signal", effect.getDescription());
		assertEquals("Gain Stage", effect.getAnnotation(Name.class).value());
		assertEquals(Gain.class.getName(), effect.getClassName());
		assertEquals(ISingleChanEffect.class, effect.getInterface());
		try (BufferedReader reader = new BufferedReader(effect.getDocumentation())) {
			assertEquals("<html><body>Multiplies every sample by the gain.</body></html>", reader.lines().collect(Collectors.joining()));
		}
		// McPushScale is never loaded here, so metadata is readable straight after
		// getStaticPlugin. Its name comes from splitting the class name at capitals. It has no
		// category annotation and no documentation, so both read back as null.
		IPushEffect unnamed = engine.getStaticPlugin(IPushEffect.class, McPushScale.class);
		assertEquals("Mc Push Scale", unnamed.getName());
		assertNull(unnamed.getCategory());
		assertNull(unnamed.getDocumentation());
		// A run of capitals stays one word.
		assertEquals("My FFTFilter", PluginToHostWrapper.convertName("MyFFTFilter"));
	}

	@Test
	void metadataAndParameterAnnotationsComeFromTheUtf8PropertiesFile() {
		// PropsGain's name, its category with alternatives, and the first parameter's unit,
		// description and range all come from its properties file. The non-ASCII characters check
		// that the file is read as UTF-8.
		ISingleChanEffect effect = load(PropsGain.class);
		assertEquals("\u00c9cho \u2603", effect.getName());
		Category category = effect.getAnnotation(Category.class);
		assertEquals("Delay", category.value());
		assertArrayEquals(new String[] { "Filter", "Dynamics" }, category.alternatives());
		IParameter amount = effect.getParameters().get(0);
		assertEquals("dB", amount.getUnit());
		assertEquals("Steps of \u00bd", amount.getDescription());
		assertEquals(0.0, amount.getRange().minValue());
		// The range read from the file is enforced like an annotated one: 2.5 falls outside it and
		// is refused.
		assertThrows(IllegalArgumentException.class, () -> effect.setParameterValue("amount", 2.5));
	}

	@Test
	void beanPropertiesAreParametersInTheirOrder() {
		ISingleChanEffect effect = load(Gain.class);
		List<IParameter> parameters = effect.getParameters();
		// Parameter order follows the plugin's properties, not the alphabet. Display names are
		// derived apart from the internal names, as bypass showing as Bypassed proves.
		assertEquals(List.of("bypass", "gain", "size", "mode"), parameters.stream().map(IParameter::getName).collect(Collectors.toList()));
		assertEquals(List.of("Bypassed", "Gain", "Size", "Mode"), parameters.stream().map(IParameter::getDisplayName).collect(Collectors.toList()));
		IParameter gain = parameters.get(1);
		assertEquals("x", gain.getUnit());
		assertEquals("Amplification", gain.getDescription());
		// The range's default is set as the plugin loads.
		assertEquals(1.0, effect.getParameterValue("gain"));

		IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> effect.setParameterValue("gain", 4.5));
		// The message quotes the display name and the range. 4.5 is above the maximum 4.0, while
		// the next line sets exactly 4.0, so the upper bound is inclusive.
		assertEquals("Value out of range for parameter \"Gain\": 4.5; range: [0.0 - 4.0]", ex.getMessage());
		effect.setParameterValue(new ParameterDefinition<Gain, Double>("gain"), 4.0);
		assertEquals(4.0, effect.getParameterValue(new ParameterDefinition<Gain, Double>("gain")));
		// An unknown parameter name is refused the same way as a bad value.
		assertThrows(IllegalArgumentException.class, () -> effect.setParameterValue("volume", 1.0));

		// The host sees the size as a power of two; the plugin keeps the exponent.
		effect.setParameterValue("size", 256);
		// 256 is 2 to the 8th, so the internal value is the exponent 8, and reading by name
		// converts it back to 256.
		assertEquals(8, parameters.get(2).getInternalValue());
		assertEquals(256, effect.getParameterValue("size"));
		// Enum parameters are set and read as the constant itself.
		effect.setParameterValue("mode", Gain.Mode.HARD);
		assertEquals(Gain.Mode.HARD, effect.getParameterValue("mode"));
	}

	@Test
	void logarithmicScalesGoBackToTheValueOnANegativeRange() {
		for (ScaleType scale : new ScaleType[] { ScaleType.LOGARITHMIC, ScaleType.LOG_CUBEROOT }) {
			// For both log scales, scaling -10 forward over the range -100 to -1 and back must
			// return -10 to within 1e-9. This shows they cope with a range wholly below zero.
			assertEquals(-10, scale.backScale(scale.forwScale(-10, -100, -1), -100, -1), 1e-9);
		}
	}

	@Test
	void dynamicParametersComeFromThePlugin() {
		ISingleChanEffect effect = load(DynamicGain.class);
		IParameter level = effect.getParameters().get(0);
		assertEquals("level", level.getName());
		assertEquals("Output level", level.getDisplayName());
		assertEquals("%", level.getUnit());
		assertEquals("How loud", level.getDescription());
		// DynamicGain's parameter has type Float, so values are passed as float literals rather
		// than doubles.
		assertEquals(Float.class, level.getType());
		effect.setParameterValue("level", 1f);
		assertEquals(1f, effect.getParameterValue("level"));
		IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> effect.setParameterValue("level", 1.5f));
		// This message carries only the value and the range. 1f is accepted above, so the 1.0
		// maximum is inclusive while 1.5 is not.
		assertEquals("Value out of range: 1.5; range: [0.0 - 1.0]", ex.getMessage());
	}
}
