/*
 * Formats an observable double as a locale-dependent percentage string with at least one fraction
 * digit, recomputed whenever the value changes.
 */
package com.bi.downloadmanager.utils.bindings;

import java.text.NumberFormat;

import javafx.beans.binding.StringBinding;
import javafx.beans.value.ObservableDoubleValue;

public class PercentageBinding extends StringBinding
{
	private final ObservableDoubleValue doubleProperty;

	public PercentageBinding(ObservableDoubleValue doubleProperty)
	{
		this.doubleProperty = doubleProperty;
		bind(doubleProperty);
	}

	@Override
	protected String computeValue()
	{
		NumberFormat percentInstance = NumberFormat.getPercentInstance();
		percentInstance.setMinimumFractionDigits(1);
		Number value = doubleProperty.getValue();
		// Negative values clamp to zero; the percent format multiplies by 100 and now rounds to
		// one digit, so 0.4567 shows as 45.7% in an English locale.
		value = Math.max(0, value.doubleValue());
		return percentInstance.format(value);
	}
}
