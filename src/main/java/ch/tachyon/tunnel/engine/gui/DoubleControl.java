/*
 * Edits a numeric parameter with a 0 to 1000 slider and a spinner that are kept in step with each
 * other. The constructor reads the value, checks it against the range, and builds the slider only
 * when both bounds are finite. The spinner shows values passed through the parameter's transform,
 * while curValue and the slider work in untransformed units mapped through the scale type's
 * forwScale and backScale. Each widget's change listener goes through fireValue, which clamps the
 * value, stores it and writes it to the parameter, then pushes it into the other widget;
 * isAdjusting stops that update from echoing back.
 */
package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.engine.ProcessingInfoBridge;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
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

public class DoubleControl extends JPanel {
	private final IParameter parameter;
	private final IProcessingInfo info;
	private final ScaleType scaleType;
	private final double minValue;
	private final double maxValue;
	private final int nbSteps;
	private JSlider slider;
	private JSpinner spinner;
	private double curValue;
	/**
	 * Set while one widget's change is being applied, so the other widget's listener ignores the
	 * update that change triggers in it.
	 */
	private boolean isAdjusting = false;

	public DoubleControl(IParameter parameter, IProcessingInfo info) {
		this.parameter = parameter;
		this.info = info;
		scaleType = parameter.getScaleType();
		Range range = parameter.getRange();
		// A missing range means unbounded on both sides, which later turns off the slider.
		minValue = range == null ? Double.NEGATIVE_INFINITY : range.minValue();
		maxValue = range == null ? Double.POSITIVE_INFINITY : range.maxValue();
		curValue = readValue();

		// Check consistency
		if (minValue > maxValue) {
			throw new IllegalArgumentException("minValue (" + minValue + ") cannot be greater than maxValue ("
					+ maxValue + ") for parameter " + parameter);
		}
		if (curValue < minValue) {
			if ((float) curValue == (float) minValue) {
				// Due to rounding errors, we allow curValue == minValue, but
				// this case is handled as curValue == minValue
				curValue = minValue;
			} else {
				throw new IllegalArgumentException("defaultValue (" + curValue + ") cannot be less than minValue ("
						+ minValue + ") for parameter " + parameter);
			}
		}
		if (curValue > maxValue) {
			// The float comparison catches values that differ only beyond float precision; e.g.
			// 1.0000000001 against a max of 1.0 compares equal as floats and is snapped to 1.0
			// instead of rejected.
			if ((float) curValue == (float) maxValue) {
				// Due to rounding errors, we allow curValue == maxValue, but
				// this case is handled as curValue == maxValue
				curValue = maxValue;
			} else {
				throw new IllegalArgumentException("defaultValue (" + curValue + ") cannot be greater than maxValue ("
						+ maxValue + ") for parameter " + parameter);
			}
		}
		Scale scale = parameter.getAnnotation(Scale.class);
		if (scale != null) {
			nbSteps = scale.steps();
		} else {
			// Without a Scale annotation the range is split into 10 spinner steps.
			nbSteps = 10;
		}

		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));

		if (!Double.isInfinite(minValue) && !Double.isInfinite(maxValue)) {
			slider = new JSlider(JSlider.HORIZONTAL, toSlider(minValue), toSlider(maxValue), toSlider(curValue));
			add(slider);

			if (parameter.getDescription() != null) {
				String tooltip = ParameterGuiBuilder.formatMultiLineAsHtml(parameter.getDescription());
				slider.setToolTipText(tooltip);
			}

			slider.setMinimum(toSlider(minValue));
			slider.setMaximum(toSlider(maxValue));
			slider.setValue(toSlider(curValue));
			slider.setPaintLabels(false);
			if (UIManager.getLookAndFeel().getName().contains("GTK")) {
				try {
					slider.setFont(getFont().deriveFont(0f)); // Zero-size font for the slider under GTK
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			slider.addChangeListener(new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					if (isAdjusting) {
						return;
					}
					isAdjusting = true;
					sliderUpdated();
					isAdjusting = false;
				}
			});
			slider.setFocusable(false);
		}
		spinner = new JSpinner();
		add(spinner);
		if (parameter.getDescription() != null) {
			String tooltip = ParameterGuiBuilder.formatMultiLineAsHtml(parameter.getDescription());
			spinner.setToolTipText(tooltip);
		}
		final double maxValueT = transformValue(maxValue);
		final double minValueT = transformValue(minValue);
		final double curValueT = transformValue(curValue);
		// The step size is measured in forwScale units, not transformed ones, since getNextValue
		// adds it to forwScale(value); for a 0 to 10 range with 10 steps it is 1.0.
		final double ticks = (maxValue - minValue) / nbSteps;
		SpinnerModel model = new SpinnerNumberModel(curValueT, minValueT, maxValueT, ticks) {

			private static final long serialVersionUID = 3232386477406960692L;

			@Override
			public Object getNextValue() {
				final double curValueT = (Double) super.getValue();
				final double curValue = untransformValue(curValueT);
				// Steps in scale space so that a non-linear scale gets evenly spaced clicks:
				// untransform, forwScale, add the step, backScale, transform again, then clamp to
				// the transformed bounds.
				double result = backScale(forwScale(curValue) + super.getStepSize().doubleValue());
				double resultT = transformValue(result);
				if (resultT < minValueT) {
					resultT = minValueT;
				} else if (resultT > maxValueT) {
					resultT = maxValueT;
				}
				return resultT;
			}

			@Override
			public Object getPreviousValue() {
				final double curValueT = (Double) super.getValue();
				final double curValue = untransformValue(curValueT);
				double result = backScale(forwScale(curValue) - super.getStepSize().doubleValue());
				double resultT = transformValue(result);
				if (resultT < minValueT) {
					resultT = minValueT;
				} else if (resultT > maxValueT) {
					resultT = maxValueT;
				}
				return resultT;
			}
		};
		if (!Double.isInfinite(minValue) && !Double.isInfinite(maxValue)) {
			spinner.setModel(model);
		} else {
			spinner.setModel(new SpinnerNumberModel(curValueT, minValueT, maxValueT, 1.0));
		}
		JFormattedTextField textField = ((JSpinner.NumberEditor) spinner.getEditor()).getTextField();
		int columns = textField.getColumns();
		// Clamps the editor width to 5 to 20 columns whatever width the formatter proposes.
		if (columns < 5) {
			textField.setColumns(5);
		} else if (columns > 20) {
			textField.setColumns(20);
		}
		// Select the whole text when the field gains focus
		textField.addFocusListener(new FocusAdapter() {
			public void focusGained(FocusEvent e) {
				// Deferred until the current focus event has been fully processed, so the
				// selection is applied after the field's own focus handling.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						textField.selectAll();
					}
				});
			}
		});
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				if (isAdjusting) {
					return;
				}
				isAdjusting = true;
				spinnerUpdated();
				isAdjusting = false;
			}
		});
	}

	private double readValue() {
		Object data = parameter.getInternalValue();
		if (data instanceof Number) {
			// Null or non-numeric values read as 0, which must then lie in the range or the
			// constructor throws.
			return ((Number) data).doubleValue();
		} else {
			return 0;
		}
	}

	private void writeValue(double value) {
		// Only double-typed parameters get a Double; every other type receives a Float, so
		// precision beyond float is dropped.
		if (parameter.getType().equals(Double.class) || parameter.getType().equals(double.class)) {
			parameter.setInternalValue(value);
		} else {
			parameter.setInternalValue((float) value);
		}
	}

	private double transformValue(double value) {
		// A new bridge around info is built on each call.
		return parameter.getTransform().transform(value, new ProcessingInfoBridge(info)).doubleValue();
	}

	private double untransformValue(double value) {
		return parameter.getTransform().untransform(value, new ProcessingInfoBridge(info)).doubleValue();
	}

	/**
	 * Update the value
	 * 
	 * @return true if the value has changed
	 */
	private boolean fireValue(double value) {
		// Writes to the parameter only on a real change, so a false result stops the caller from
		// refreshing the other widget.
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
		if (fireValue(fromSlider(slider.getValue()))) {
			updateSpinner();
		}
	}

	private void spinnerUpdated() {
		// Spinner values are in transformed units, so they are untransformed before being compared
		// with curValue.
		if (fireValue(untransformValue(((Number) spinner.getValue()).doubleValue()))) {
			updateSlider();
		}
	}

	private void updateSlider() {
		if (slider != null) {
			slider.setValue(toSlider(curValue));
		}
	}

	private void updateSpinner() {
		spinner.setValue(transformValue(curValue));
	}

	private double forwScale(double value) {
		double result = scaleType.forwScale(value, minValue, maxValue);
		if (result < minValue) {
			result = minValue;
		} else if (result > maxValue) {
			result = maxValue;
		}
		return result;
	}

	private double backScale(double value) {
		double result = scaleType.backScale(value, minValue, maxValue);
		if (result < minValue) {
			result = minValue;
		} else if (result > maxValue) {
			result = maxValue;
		}
		return result;
	}

	private int toSlider(double value) {
		value = forwScale(value);
		// Maps the scaled value linearly onto 0 to 1000 with rounding; e.g. a 0 to 10 range where
		// forwScale gives 2.5 yields (int)(1000*2.5/10 + 0.5) = 250.
		return (int) (1000 * (value - minValue) / (maxValue - minValue) + 0.5);
	}

	private double fromSlider(int value) {
		// Inverse of toSlider without rounding: 250 on a 0 to 10 range gives 2.5 before backScale.
		double res = value * (maxValue - minValue) / 1000 + minValue;
		return backScale(res);
	}
}
