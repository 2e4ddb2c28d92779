/**
 * Cell offsets, the frame they were computed for, and a redraw flag.
 */
public class WaterCell
{
        byte dx, dy;
        int frame;
        boolean dirty;
}
