/*
 * Builds one row of controls for an integer-typed parameter. It shows a slider, when the bounds
 * fit in an int, beside a spinner, and both show the same value. Each user change flows through
 * the listeners into fireValue, which clamps the value, stores it in curValue and writes it to the
 * parameter. The widget that did not change is then refreshed from curValue. The shared
 * isAdjusting flag keeps those refreshes from firing the listeners again. The slider shows values
 * through a scale mapping, while the spinner shows them through the parameter's transform.
 */
package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.engine.ProcessingInfoBridge;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.ScaleType;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BoxLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class LongControl extends JPanel {
	private final IParameter parameter;
	private final IProcessingInfo info;
	private final ScaleType scaleType;
	
	private final long minValue;
	private final long maxValue;
	
	private final int sliderMin;
	private final int sliderMax;
	
	/**
	 * True when each slider position equals one parameter value, which is also when ticks and
	 * snapping are turned on.
	 */
	private final boolean identityMapped;
	
	private JSlider slider;
	private JSpinner spinner;
	
	/**
	 * Last accepted value in untransformed units, always within [minValue, maxValue] once
	 * fireValue has run; both widgets are redrawn from it.
	 */
	private long curValue;
	
	/**
	 * Set while either listener runs, so setValue calls made on the other widget during that
	 * update return at once instead of re-entering.
	 */
	private boolean isAdjusting = false;
		
	public LongControl(IParameter parameter, IProcessingInfo info) {
		this.parameter = parameter;
		this.info = info;
		this.scaleType = parameter.getScaleType();
		Range range = parameter.getRange();
		// With no range, the bounds come from the Java type, for example -32768..32767 for Short;
		// getMinFor and getMaxFor throw for any other type.
		this.minValue = (range == null) ? getMinFor(parameter.getType()) : (long)range.minValue();
		this.maxValue = (range == null) ? getMaxFor(parameter.getType()) : (long)range.maxValue();
		this.curValue = readValue();
		
		// Only a linear scale with bounds strictly inside the short range maps one to one, so
		// 0..100 gives slider positions 0..100. A range of 0..100000 or a non-linear scale uses
		// 1000 steps instead.
		if (minValue > Short.MIN_VALUE && maxValue < Short.MAX_VALUE
				&& scaleType.equals(ScaleType.LINEAR)) {
			this.sliderMin = (int)minValue;
			this.sliderMax = (int)maxValue;
			
			this.identityMapped = true;
		} else {
			this.sliderMin = 0;
			this.sliderMax = 1000;
			
			this.identityMapped = false;
		}
		
		this.setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		
		// For bounds that reach the int limits, such as an unranged Long, no slider is made and
		// slider stays null, which updateSlider checks.
		if (minValue > Integer.MIN_VALUE && maxValue < Integer.MAX_VALUE) {
			slider = new JSlider(JSlider.HORIZONTAL, toSlider(minValue), toSlider(maxValue), toSlider(curValue));
			this.add(slider);
			
			if (parameter.getDescription() != null) {
		        String tooltip = ParameterGuiBuilder.formatMultiLineAsHtml(parameter.getDescription());
		        slider.setToolTipText(tooltip);
			}
			
			slider.setMinimum(toSlider(minValue));
			slider.setMaximum(toSlider(maxValue));
			slider.setValue(toSlider(curValue));
			slider.setPaintLabels(false);
			slider.setPaintTicks(identityMapped);
			if (identityMapped) {
				slider.setMinorTickSpacing(1);
				if (sliderMax - sliderMin >= 30)
					slider.setMajorTickSpacing(10);
			}
			slider.setSnapToTicks(identityMapped);
			if (UIManager.getLookAndFeel().getName().contains("GTK")) {
				try {
					slider.setFont(this.getFont().deriveFont(0.0f));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			
			// Recursion prevention logic
			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (isAdjusting)
						return;
					isAdjusting = true;
					sliderUpdated();
					isAdjusting = false;
				}
			});
			
			// No keyboard focus for the slider; the value can still be
			// entered using the spinner box.
			slider.setFocusable(false);
		}
		
		spinner =  new JSpinner();
		this.add(spinner);
		if (parameter.getDescription() != null) {
	        String tooltip = ParameterGuiBuilder.formatMultiLineAsHtml(parameter.getDescription());
	        spinner.setToolTipText(tooltip);
		}
		
		// The spinner model holds transformed values, while curValue, minValue and maxValue stay
		// untransformed.
		long maxValueT = transformValue(maxValue);
		long minValueT = transformValue(minValue);
		long curValueT = transformValue(curValue);
		
		final SpinnerModel model = new SpinnerNumberModel(
				curValueT, minValueT, maxValueT, 1) {
			
			// Steps by one in untransformed units and then transforms back. If the transform
			// doubled values, a shown 10 untransforms to 5, steps to 6 and shows 12, and stepping
			// stops at maxValue.
			@Override
			public Object getNextValue() {
				long curValueT = ((Number)spinner.getValue()).longValue();
				long curValue = untransformValue(curValueT);
				
				long newValue = Math.min(curValue + 1, maxValue);
				long newValueT = transformValue(newValue);
				
				return newValueT;
			}
			
			@Override
			public Object getPreviousValue() {
				long curValueT = ((Number)spinner.getValue()).longValue();
				long curValue = untransformValue(curValueT);
				
				long newValue = Math.max(curValue - 1, minValue);
				long newValueT = transformValue(newValue);
				
				return newValueT;
			}
		};
		
		spinner.setModel(model);

		// Keeps the editor between 5 and 20 columns wide, whatever width the model would pick.
		final JFormattedTextField textField = ((JSpinner.NumberEditor)spinner.getEditor()).getTextField();
		final int columns = textField.getColumns();
		if (columns < 5)
			textField.setColumns(5);
		else if (columns > 20)
			textField.setColumns(20);
		
		textField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				// Try to do this after other focus events
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						textField.selectAll();
					}
				});
			}
		});
		
		
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (isAdjusting)
					return;
				isAdjusting = true;
				spinnerUpdated();
				isAdjusting = false;
			}
		});
	}
	
	private static long getMinFor(Class<?> type) {
		if (type.equals(Byte.class) || type.equals(Byte.TYPE))
			return Byte.MIN_VALUE;
		if (type.equals(Short.class) || type.equals(Short.TYPE))
			return Short.MIN_VALUE;
		if (type.equals(Integer.class) || type.equals(Integer.TYPE))
			return Integer.MIN_VALUE;
		if (type.equals(Long.class) || type.equals(Long.TYPE))
			return Long.MIN_VALUE;
		throw new IllegalArgumentException();
	}
	
	private static long getMaxFor(Class<?> type) {
		if (type.equals(Byte.class) || type.equals(Byte.TYPE))
			return Byte.MAX_VALUE;
		if (type.equals(Short.class) || type.equals(Short.TYPE))
			return Short.MAX_VALUE;
		if (type.equals(Integer.class) || type.equals(Integer.TYPE))
			return Integer.MAX_VALUE;
		if (type.equals(Long.class) || type.equals(Long.TYPE))
			return Long.MAX_VALUE;
		throw new IllegalArgumentException();
	}
	
	/**
	 * A null or non-numeric internal value is read as 0.
	 */
	private long readValue() {
		Object data = parameter.getInternalValue();
		if (data instanceof Number)
			return ((Number)data).longValue();
		return 0L;
	}
	/**
	 * Narrows by a plain cast to the parameter's type, so the value must already fit; for any
	 * other type nothing is written.
	 */
	private void writeValue(long value) {
		Class<?> type = parameter.getType();
		if (type.equals(Long.class) || type.equals(Long.TYPE))
			parameter.setInternalValue(value);
		else if (type.equals(Integer.class) || type.equals(Integer.TYPE))
			parameter.setInternalValue((int)value);
		else if (type.equals(Short.class) || type.equals(Short.TYPE))
			parameter.setInternalValue((short)value);
		else if (type.equals(Byte.class) || type.equals(Byte.TYPE))
			parameter.setInternalValue((byte)value);
	}
	
	private long transformValue(long value) {
		return parameter.getTransform().transform(value, new ProcessingInfoBridge(info)).longValue();
	}
	private long untransformValue(long value) {
		return parameter.getTransform().untransform(value, new ProcessingInfoBridge(info)).longValue();
	}
	
	/**
	 * Clamps the value, then stores and writes it only if it differs from curValue. For a range of
	 * 0..10, an input of 15 becomes 10, and if curValue is already 10 it returns false so callers
	 * skip the refresh.
	 */
	private boolean fireValue(long value) {
		value = Math.max(value, minValue);
		value = Math.min(value, maxValue);
		if (curValue != value) {
			curValue = value;
			writeValue(value);
			return true;
		}
		return false;
	}
	
	private void sliderUpdated() {
		if (fireValue(fromSlider(slider.getValue())))
			updateSpinner();
	}
	
	/**
	 * Always rewrites the spinner from curValue, even when nothing changed, so an out-of-range
	 * entry is replaced by its clamped value; isAdjusting is still set, so the event this raises
	 * is ignored.
	 */
	private void spinnerUpdated() {				
		if (fireValue(untransformValue(((Number)spinner.getValue()).longValue())))
			updateSlider();
		updateSpinner();
	}
	
	private void updateSlider() {
		if (slider != null)
			slider.setValue(toSlider(curValue));
	}
	
	private void updateSpinner() {				
		spinner.setValue(transformValue(curValue));
	}
	
	/**
	 * Keeps the scale's result inside the value range, so toSlider cannot produce a position
	 * outside the slider's bounds.
	 */
	private double forwScale(long value) {
		double result = scaleType.forwScale(value, minValue, maxValue);
		
		if (result < minValue)
			result = minValue;
		else if (result > maxValue)
			result = maxValue;
		
		return result;
	}
	
	private long backScale(double value) {
		double temp = scaleType.backScale(value, minValue, maxValue);
		long result = Math.round(temp);
		
		if (result < minValue)
			result = minValue;
		else if (result > maxValue)
			result = maxValue;
		
		return result;
	}
	
	/**
	 * Linearly maps the scaled value onto the slider's range. For bounds 0..10000 in the 0..1000
	 * mode with a scale that leaves values unchanged, 2500 gives an offset of 2500, and 1000 *
	 * 2500 / 10000 = 250.
	 */
	private int toSlider(long value) {
		double temp = forwScale(value);
		
		double sliderRange = this.sliderMax - this.sliderMin;
		double valueRange = this.maxValue - this.minValue;
		
		double valueOffset = temp - this.minValue;
		
		return sliderMin + (int)Math.round(sliderRange * valueOffset / valueRange);
	}
	
	/**
	 * Inverse of toSlider. Position 250 in the example above gives 250 * 10000 / 1000 + 0 = 2500,
	 * which backScale then rounds and clamps.
	 */
	private long fromSlider(int value) {
		double sliderRange = this.sliderMax - this.sliderMin;
		double valueRange = this.maxValue - this.minValue;
		
		double valueOffset = value - this.sliderMin;
		
		double res = (valueOffset * valueRange / sliderRange) + this.minValue;
		return backScale(res);
	}

}
