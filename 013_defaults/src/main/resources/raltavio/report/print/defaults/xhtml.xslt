<?xml version="1.0" encoding="UTF-8"?>
<!--
  Report XML to an XHTML page. Every report section gets its title and the competition, place and date; then each
  block of the section its heading (the block's own texts) and a table of its rows (elements holding texts only).
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://www.w3.org/1999/xhtml">

    <xsl:output method="xml" encoding="UTF-8" indent="yes"
        doctype-public="-//W3C//DTD XHTML 1.0 Strict//EN"
        doctype-system="http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd"/>

    <!-- texts left out of the page: short forms, labels of other layouts, flags and counts -->
    <xsl:key name="hidden" use="generate-id()"
        match="*[contains(local-name(), 'short')] | limited-name | last-name[../name] | *[contains(local-name(), '-label')][not(self::judges-label)]
               | syncro | event/team[not(*)] | event/type | judges/rounds | panel-on-rounds | *[starts-with(local-name(), 'yob') and local-name() != 'yob']"/>

    <xsl:template match="/">
        <html>
            <head>
                <meta http-equiv="Content-Type" content="text/html; charset=UTF-8"/>
                <title>
                    <xsl:value-of select="concat(report/*[1]/header/title, ' - ', report/*[1]/header/competition)"/>
                </title>
                <style type="text/css">td, th { padding: 1px 8px; text-align: left; }</style>
            </head>
            <body>
                <xsl:apply-templates select="report/*"/>
            </body>
        </html>
    </xsl:template>

    <xsl:template match="report/*">
        <div class="{local-name()}">
            <h1><xsl:value-of select="header/title"/></h1>
            <p>
                <xsl:for-each select="header/competition | header/place | header/date">
                    <xsl:if test="position() > 1"><br/></xsl:if>
                    <xsl:value-of select="concat(../*[local-name() = concat(local-name(current()), '-label')], ': ', .)"/>
                </xsl:for-each>
            </p>
            <xsl:apply-templates select="." mode="block"/>
        </div>
    </xsl:template>

    <xsl:template match="*" mode="block">
        <!-- a protocol's phase block is headed by the phase name -->
        <xsl:variable name="heading" select="@name | *[not(*)][not(key('hidden', generate-id()))]
            [not(preceding-sibling::*[*][not(*/*)] and following-sibling::*[*][not(*/*)])]"/>
        <xsl:if test="$heading">
            <h2>
                <xsl:for-each select="$heading">
                    <xsl:if test="position() > 1"><xsl:text> </xsl:text></xsl:if>
                    <xsl:value-of select="."/>
                </xsl:for-each>
            </h2>
        </xsl:if>
        <xsl:variable name="rows" select="*[not(self::header)][not(key('hidden', generate-id()))][(* and not(*/*))
            or (not(*) and preceding-sibling::*[*][not(*/*)] and following-sibling::*[*][not(*/*)])]"/>
        <xsl:if test="$rows">
            <table>
                <xsl:for-each select="$rows">
                    <xsl:choose>
                        <xsl:when test="*">
                            <xsl:apply-templates select="." mode="row"/>
                        </xsl:when>
                        <xsl:otherwise>
                            <tr class="{local-name()}">
                                <th colspan="{count(../*[*][1]/*)}"><xsl:value-of select="."/></th>
                            </tr>
                        </xsl:otherwise>
                    </xsl:choose>
                </xsl:for-each>
            </table>
        </xsl:if>
        <xsl:apply-templates select="*[*/*]" mode="block"/>
        <!-- protocol with signatures: a line to sign each diver's sheet -->
        <xsl:if test="@sig">
            <p><xsl:value-of select="concat(ancestor::protocol/header/signature-label, ': ______________________________')"/></p>
        </xsl:if>
    </xsl:template>

    <!-- a row: its texts as cells -->
    <xsl:template match="*" mode="row">
        <tr class="{local-name()}">
            <!-- results after the names; columns empty in every row, and empty repeats, left out -->
            <xsl:for-each select="*[not(key('hidden', generate-id()))]">
                <xsl:sort select="number(starts-with(local-name(), 'result'))" data-type="number"/>
                <xsl:if test="string(.) or ../../*/*[local-name() = local-name(current())][string(.)]
                    and not(preceding-sibling::*[local-name() = local-name(current())])">
                    <!-- dive numbers of dive lists and judge evaluation count from 0 in the report -->
                    <xsl:variable name="text">
                        <xsl:choose>
                            <xsl:when test="self::pos and (ancestor::divelist and (parent::dive or parent::sdive)
                                or ancestor::judgeeval and preceding-sibling::pos)"><xsl:value-of select=". + 1"/></xsl:when>
                            <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
                        </xsl:choose>
                    </xsl:variable>
                    <td class="{local-name()}"><xsl:value-of select="$text"/></td>
                </xsl:if>
            </xsl:for-each>
        </tr>
    </xsl:template>

    <!-- medal table: the medal names over their columns -->
    <xsl:template match="medals" mode="block">
        <table>
            <tr>
                <th/><th/>
                <xsl:for-each select="header/gold-label | header/silver-label | header/bronze-label">
                    <th><xsl:value-of select="."/></th>
                </xsl:for-each>
            </tr>
            <xsl:apply-templates select="team" mode="row"/>
        </table>
    </xsl:template>

    <!-- participants grouped by team (or country): each team's participants under its name -->
    <xsl:template match="ptcpnlist[team]" mode="block">
        <xsl:for-each select="team">
            <h2><xsl:value-of select="."/></h2>
            <xsl:if test="../ptcpn[team = current()][not(*/*)]">
                <table>
                    <xsl:apply-templates select="../ptcpn[team = current()][not(*/*)]" mode="row"/>
                </table>
            </xsl:if>
            <xsl:apply-templates select="../ptcpn[team = current()][*/*]" mode="block"/>
        </xsl:for-each>
        <xsl:if test="ptcpn[not(team)][not(*/*)]">
            <table>
                <xsl:apply-templates select="ptcpn[not(team)][not(*/*)]" mode="row"/>
            </table>
        </xsl:if>
        <xsl:apply-templates select="ptcpn[not(team)][*/*]" mode="block"/>
    </xsl:template>

</xsl:stylesheet>
