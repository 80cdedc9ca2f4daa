<?xml version="1.0" encoding="UTF-8"?>
<!--
  Results report to plain text for the press: the competition, then per event its name and one line per diver
  (rank, name, team, result, and the notes such as did not start).
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">

    <xsl:output method="text" encoding="UTF-8"/>

    <xsl:template match="/">
        <xsl:for-each select="report/results">
            <xsl:value-of select="concat(header/title, ' - ', header/competition, ', ', header/place, ', ', header/date)"/>
            <xsl:text>&#10;</xsl:text>
            <xsl:for-each select="event">
                <xsl:text>&#10;</xsl:text>
                <xsl:value-of select="event-name"/>
                <xsl:text>&#10;</xsl:text>
                <xsl:for-each select="results/*">
                    <xsl:choose>
                        <xsl:when test="self::phase">
                            <xsl:value-of select="."/>
                        </xsl:when>
                        <xsl:otherwise>
                            <xsl:if test="string(rank)"><xsl:value-of select="concat(rank, ' ')"/></xsl:if>
                            <xsl:value-of select="name"/>
                            <xsl:if test="string(yob)"><xsl:value-of select="concat(' (', yob, ')')"/></xsl:if>
                            <xsl:if test="string(team)"><xsl:value-of select="concat(', ', team)"/></xsl:if>
                            <xsl:if test="string(team2)"><xsl:value-of select="concat(' / ', team2)"/></xsl:if>
                            <xsl:for-each select="result | qualified | outsider | aborted | disqualified">
                                <xsl:value-of select="concat(' ', .)"/>
                            </xsl:for-each>
                        </xsl:otherwise>
                    </xsl:choose>
                    <xsl:text>&#10;</xsl:text>
                </xsl:for-each>
            </xsl:for-each>
            <xsl:text>&#10;</xsl:text>
        </xsl:for-each>
    </xsl:template>

</xsl:stylesheet>
