/*
 * Asks the user to confirm deleting one team, then removes it through the team controller and
 * commits the competition.
 */
package raltavio.gui;

import raltavio.raltavio.data.Team;

public class DeleteTeamAction
  extends AbstractAction
{
  private final CompetitionGUICtrl comp;
  private final Team team;

  public DeleteTeamAction( CompetitionGUICtrl comp, Team team )
  {
    this.comp = comp;
    this.team = team;
  }

  @Override
  protected void actionPerformed()
  {
    // The team is looked up again by key, so one already deleted elsewhere is skipped quietly.
    Team team = comp.getTeamCtrl().getTeam( this.team.getPk() );
    if(team == null) return;
    
    String name = team.getName();
    if( name == null ) name = comp.getString("label.unnamed");
    
    if( RaltavioGUI.confirmDelete( "dialog.delteam.msg", name ) )
    {
      comp.getTeamCtrl().remove( team );
      comp.commit();
    }
  }
  
  
}
