# Team scores for tests: each team scores the sum of its divers' ranks' points (3 for first, 2, 1).
RulesetDisplayName: "Club team scores"
GetTeamScores: func {comp} { scores team points e d }
    scores: {}
    void: foreach team in comp.TeamIterator[]
        points: 0
        void: foreach e in comp.EventIterator[]
            void: foreach d in e.DiverIterator[]
                points: points + (if (d.Participant[0].Team[].Equals[team] && (d.Rank > 0) && (d.Rank < 4)) (4 - d.Rank) else 0);;
        scores: scores + { object Team: team Score: points Type: "points"; };
    return: scores;
