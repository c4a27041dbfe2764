package com.bosch.onsite.radial;

/**
 * Interface for a simple two-dimensional slider element for the
 * radial table interface.
 * 
 */
public interface Slidable {
    
    /**
     * @return current horizontal value of the slider
     */
    public float getValueX();
    
    /**
     * @return current vertical value of the slider
     */
    public float getValueY();
    
    /**
     * Set the horizontal value of the slider.
     * 
     * @param x
     *            horizontal slider value
     */
    public void setValueX(float x);
    
    /**
     * Set the vertical value of the slider.
     * 
     * @param y
     *            vertical slider position
     */
    public void setValueY(float y);
    
    /**
     * Set the horizontal and vertical value of the slider.
     * 
     * @param x
     *            horizontal slider value
     * @param y
     *            vertical slider position
     */
    public void setValue(float x, float y);
    
    /**
     * Sets a listener which receives notifications of changes on an {@link OnValueChangedListener}
     * 
     * @param listener
     *            The listener to attach.
     */
    public void setOnValueChangedListener(OnValueChangedListener listener);
    
}
