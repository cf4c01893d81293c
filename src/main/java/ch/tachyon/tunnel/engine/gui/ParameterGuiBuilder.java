package ch.tachyon.tunnel.engine.gui;

import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.IParameter;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A factory class that creates swing controls for in-plugin-code parameters.
 */
public class ParameterGuiBuilder {
	/**
	 * Create a GUI for the given parameter.
	 * 
	 * @param parameter A parameter
	 * @param info A processing information object
	 * @return A set of three swing components that represent all
	 * controls and can be directly used to fill a table:
	 * <ol>
	 *   <li>On the first position will be a label with the parameter name.</li>
	 *   <li>On the second position will be the control that changes the value of the parameter</li>
	 *   <li>On the third position there will be a unit text.</li>
	 * </ol>
	 */
	public JComponent[] buildGuiFor(IParameter parameter, IProcessingInfo info) {
		JLabel label = new JLabel(parameter.getDisplayName());
		if (parameter.getDescription() != null) {
	        String tooltip = formatMultiLineAsHtml(parameter.getDescription());
			label.setToolTipText(tooltip);
		}
		
		// Throws UnsupportedOperationException for types without a control.
		JComponent control = buildControlFor(parameter, info);

		JLabel unit = new JLabel();
		if (parameter.getUnit() != null)
			unit.setText(parameter.getUnit());
		
		return new JComponent[] {label, control, unit};
	}
	
	public JComponent buildControlFor(IParameter parameter, IProcessingInfo info) {
		Class<?> type = parameter.getType();

		// Floating-point types are checked first, then integral, enum and boolean.
		if (type.equals(Double.class) || type.equals(Double.TYPE) || type.equals(Float.class) || type.equals(Float.TYPE))
			return new DoubleControl(parameter, info);
	
		if (type.equals(Long.class) || type.equals(Long.TYPE) || type.equals(Integer.class) || type.equals(Integer.TYPE)
				|| type.equals(Short.class) || type.equals(Short.TYPE) || type.equals(Byte.class) || type.equals(Byte.TYPE)) {
			return new LongControl(parameter, info);
		}

		if (Enum.class.isAssignableFrom(type))
			return new EnumControl(parameter);

		if (type.equals(Boolean.class) || type.equals(Boolean.TYPE))
			return new BooleanControl(parameter);

		throw new UnsupportedOperationException("Unsupported parameter type: " + type.getSimpleName() + " (" + type + ")");
	}


	/**
	 * Returns null for null or blank text. The first line is shown bold, each newline becomes a
	 * line break, and HTML special characters are escaped. Example: "Gain\nIn dB" gives
	 * "<html><body><b>Gain</b><br>In dB</body></html>".
	 */
	public static String formatMultiLineAsHtml(String text) {
		if (text == null || text.trim().equals(""))
			return null;
		
		boolean firstLine = true;
		
		StringBuilder result = new StringBuilder();
		result.append("<html><body><b>");
		
        for (int i = 0; i < text.length(); ++i) {
            char ch = text.charAt(i);
            switch (ch) {
            case '\n':
            	if (firstLine)
            		result.append("</b>");
            	firstLine = false;

            	result.append("<br>"); break;
            case '<': result.append("&lt;"); break;
            case '>': result.append("&gt;"); break;
            case '"': result.append("&quot;"); break;
            case '&': result.append("&amp;"); break;
            default: result.append(ch);
            }
        }
        
        
        // With no newline, the whole text is bold and the bold tag is closed here.
        if (firstLine)
        	result.append("</b>");
        result.append("</body></html>");
        
        return result.toString();

	}
}
