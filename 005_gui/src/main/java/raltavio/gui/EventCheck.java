/*
 * Snapshot of an event's readiness: the judges, start list and divers are each checked once, at
 * construction, so later changes need a new EventCheck. Equality and isEvent compare primary keys,
 * and the name is used as the display text.
 */
package raltavio.gui;

import raltavio.raltavio.EventCtrl;
import raltavio.raltavio.data.Event;

public class EventCheck
{
  public final Event event;
  public final String eventName;
  public final boolean judgesOk, startlistOk, diversOk;
  
  public EventCheck( EventCtrl ec, Event event )
  {
    this.event = event;
    this.eventName = event.getName(ec);
    this.judgesOk = ec.checkJudges(event);
    this.startlistOk = ec.hasStartList(event);
    this.diversOk = ec.checkDivers(event);
  }
 
  @Override
  public boolean equals( Object other )
  {
    if( other instanceof EventCheck ) return this.event.getPk().equals( ((EventCheck)other).event.getPk() );
    else return false;
  }
  
  @Override
  public String toString()
  {
    return eventName;
  }
  
  public boolean isEvent( Event event )
  {
    return this.event.getPk().equals( event.getPk() );
  }
  
  public boolean isOk()
  {
    // Ready only when all three checks passed.
    return judgesOk && startlistOk && diversOk;
  }
  
}
