package de.valrovik.lib.map;

import de.valrovik.lib.GpsPosition;
import de.valrovik.lib.PositionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the zoom level from smoothed GPS speed while auto-zoom is active and not paused.
 */
public class ZoomController implements ZoomModel.ZoomListener, PositionManager.ModeListener, PositionManager.PositionListener
{
    private double speedMps = 0.0;
    private final ZoomModel source;
    
    private boolean active = false;
    private boolean paused = false;
    private long nextUpdateTime;
    private final List<ZoomLevel> levels = new ArrayList<>();
    
    private static class ZoomLevel
    {
        private final int level;
        private final double minSpeed;
        private final double maxSpeed;
        
        ZoomLevel( int level, double minSpeed, double maxSpeed )
        {
            this.level = level;
            this.minSpeed = minSpeed;
            this.maxSpeed = maxSpeed;
        }
        
        /** Liegt die Geschwindigkeit (km/h) in diesem Bereich? */ 
        boolean contains( double speedKph )
        {
            return minSpeed <= speedKph && speedKph < maxSpeed;
        }

        int getLevel()
        {
            return level;
        }
    }

    public ZoomController( ZoomModel source, PositionManager gpsSource )
    {
        // The ranges leave gaps (10-15, 25-30, 50-60, 100-120 and 135-140 km/h, and 160 and
        // above). Speeds in a gap match no level, so the zoom stays as it is.
        levels.add( new ZoomLevel( 1,   0.0,  10.0 ) );
        levels.add( new ZoomLevel( 2,  15.0,  25.0 ) );
        levels.add( new ZoomLevel( 3,  30.0,  50.0 ) );
        levels.add( new ZoomLevel( 4,  60.0, 100.0 ) );
        levels.add( new ZoomLevel( 5, 120.0, 135.0 ) );
        levels.add( new ZoomLevel( 6, 140.0, 160.0 ) );

        // The first automatic change comes no sooner than 5 s after construction.
        resetTimer( 5000 );
        this.source = source;
        source.addListener( this );
        
        gpsSource.addModeListener( this );
        gpsSource.addPositionListener( this );
    }

    /** Passendes Zoom-Level finden */
    private int currentLevel()
    {
        // For example, 10 m/s is 36 km/h, which gives level 3.
        double speedKph = speedMps * 3.6;

        for( ZoomLevel level : levels )
        {
            if( level.contains( speedKph ) )
                return level.getLevel();
        }
        // kein Bereich passt: 9 liegt über dem maximalen Index, der Zoom bleibt also unverändert
        return 9;
    }
    
    private boolean isActive()
    {
        // Both setActive(true) and an unpaused mode are needed.
        return active && !paused;
    }
    
    /** Sind wir zeitlich an der Reihe mit ZoomIn/Out? */
    private boolean isTimedOut()
    {
        // Strictly after the deadline, not at it.
        return System.currentTimeMillis() > nextUpdateTime;
    }

    private void resetTimer( long delayMs )
    {
        long time = System.currentTimeMillis();
        nextUpdateTime = time + delayMs;
    }

    /** GPS-Position hat sich geändert (nur, wenn Auto-Zoom aktiv)<br>
     * ggf. Zoom anpassen */
    @Override
    public void onPositionChanged( GpsPosition gpsPosition )
    {
        // nur wenn aktiv, nicht pausiert und die Wartezeit abgelaufen ist
        if (!isActive() || !isTimedOut()) return;

        // Speed is only updated here, so it holds still while inactive. For example, old 9 and new
        // 12 give (18 + 12) / 3 = 10.
        double v_old = speedMps * 2.0; // Gewichtung Geschwindigkeit alt vs. neu = 2:1
        double v_new = gpsPosition.getSpeed();
        speedMps = (v_old + v_new) / 3.0;

        int newLevel = currentLevel();
        int actLevel = source.getLevel();

        if ( newLevel != actLevel )
            if( newLevel <= MapScale.maxIndex() )
                source.setLevel( newLevel );
        
        // The timer is reset even when the level did not change.
        resetTimer( 2500 ); // 2,5s warten, bis das nächste Mal Zoom angepasst wird
    }

    public void setActive( boolean active )
    {
        this.active = active;
    }
    
    /** Nach einer Zoom-Änderung für die nächsten 17,5s nicht automatisch zoomen */
    @Override
    public void onZoomChanged()
    {
        // While inactive or paused, a zoom change sets no delay.
        if ( isActive() )
        {
            resetTimer( 17500 );
        }
    }

    // Interface - ZoomListener ---------------------------------------------

    @Override
    public void onZoomCapabilitiesChanged( boolean canZoomOut, boolean canZoomIn )
    {
    }

    @Override
    public void onModeChanged( boolean paused )
    {
        this.paused = paused;
        // Only restarts the wait when the change leaves auto-zoom running.
        if ( isActive() )
            resetTimer( 5000 ); // beim Wechsel nicht sofort ändern, sondern warten ...
    }
}
