package net.java.dalvinix.communicator.plugin.desktoputil;

import java.awt.Dimension;

/**
 * A dimension of the user interface, in pixels at the scale of the screen.
 */
public class ScaledDimension
    extends Dimension
{
    private static final long serialVersionUID = 1L;

    public ScaledDimension(int width, int height)
    {
        super(width, height);
    }
}
