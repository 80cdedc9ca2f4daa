<?xml version="1.0" encoding="UTF-8"?>
<!--
  Report XML to SPDL for A4 paper (595 x 842 pt). Every report section starts on a new page with its title and the
  competition, place and date; then each block of the section prints its heading (the block's own texts) and its rows
  (elements holding texts only) as lines of columns. A page ends before a line that would pass 790 pt.
-->
<xsl:stylesheet version="1.0"
    xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns:s="urn:x-spdl-xml:xmlns">

    <xsl:output method="xml" encoding="UTF-8"/>

    <!-- texts left out of the printout: short forms, labels of other layouts, flags and counts -->
    <xsl:key name="hidden" use="generate-id()"
        match="*[contains(local-name(), 'short')] | limited-name | last-name[../name] | *[contains(local-name(), '-label')][not(self::judges-label)]
               | syncro | event/team[not(*)] | event/type | judges/rounds | panel-on-rounds | *[starts-with(local-name(), 'yob') and local-name() != 'yob']"/>

    <xsl:template match="/">
        <s:spdl>
            <s:for-each-page>
                <s:font family="Helvetica" size="8"/>
                <s:eval-text x="530" y="820" eval="page-number()" format="%.0f"/>
            </s:for-each-page>
            <xsl:apply-templates select="report/*"/>
        </s:spdl>
    </xsl:template>

    <xsl:template match="report/*">
        <s:move x="40" y="30"/>
        <xsl:call-template name="line">
            <xsl:with-param name="size" select="16"/>
            <xsl:with-param name="weight" select="'bold'"/>
            <xsl:with-param name="text" select="header/title"/>
        </xsl:call-template>
        <xsl:for-each select="header/competition | header/place | header/date">
            <xsl:call-template name="line">
                <xsl:with-param name="text"
                    select="concat(../*[local-name() = concat(local-name(current()), '-label')], ': ', .)"/>
            </xsl:call-template>
        </xsl:for-each>
        <xsl:apply-templates select="." mode="block"/>
        <s:end-page end-doc="true"/>
    </xsl:template>

    <xsl:template match="*" mode="block">
        <!-- a protocol's phase block is headed by the phase name -->
        <xsl:variable name="heading" select="@name | *[not(*)][not(key('hidden', generate-id()))]
            [not(preceding-sibling::*[*][not(*/*)] and following-sibling::*[*][not(*/*)])]"/>
        <xsl:if test="$heading">
            <xsl:call-template name="line">
                <xsl:with-param name="size" select="11"/>
                <xsl:with-param name="weight" select="'bold'"/>
                <xsl:with-param name="space" select="8"/>
                <xsl:with-param name="text">
                    <xsl:for-each select="$heading">
                        <xsl:if test="position() > 1"><xsl:text>  </xsl:text></xsl:if>
                        <xsl:value-of select="."/>
                    </xsl:for-each>
                </xsl:with-param>
            </xsl:call-template>
        </xsl:if>
        <xsl:for-each select="*[not(self::header)][not(key('hidden', generate-id()))][(* and not(*/*))
            or (not(*) and preceding-sibling::*[*][not(*/*)] and following-sibling::*[*][not(*/*)])]">
            <xsl:choose>
                <xsl:when test="*">
                    <xsl:apply-templates select="." mode="row"/>
                </xsl:when>
                <xsl:otherwise>
                    <xsl:call-template name="line">
                        <xsl:with-param name="weight" select="'bold'"/>
                        <xsl:with-param name="space" select="4"/>
                        <xsl:with-param name="text" select="."/>
                    </xsl:call-template>
                </xsl:otherwise>
            </xsl:choose>
        </xsl:for-each>
        <xsl:apply-templates select="*[*/*]" mode="block"/>
        <!-- protocol with signatures: a line to sign each diver's sheet -->
        <xsl:if test="@sig">
            <xsl:call-template name="line">
                <xsl:with-param name="space" select="12"/>
                <xsl:with-param name="text" select="concat(ancestor::protocol/header/signature-label, ': ______________________________')"/>
            </xsl:call-template>
        </xsl:if>
    </xsl:template>

    <!-- a row: its texts as columns in one line -->
    <xsl:template match="*" mode="row">
        <xsl:call-template name="line"/>
        <!-- results after the names; columns empty in every row, and empty repeats, left out -->
        <xsl:for-each select="*[not(key('hidden', generate-id()))]">
            <xsl:sort select="number(starts-with(local-name(), 'result'))" data-type="number"/>
            <xsl:if test="string(.) or ../../*/*[local-name() = local-name(current())][string(.)]
                and not(preceding-sibling::*[local-name() = local-name(current())])">
                <xsl:variable name="width">
                    <xsl:choose>
                        <xsl:when test="self::rank or self::pos or self::label or self::number or self::round
                            or self::qualified">24</xsl:when>
                        <xsl:when test="contains(local-name(), 'name') or self::title or self::description">180</xsl:when>
                        <xsl:when test="contains(local-name(), 'team')">130</xsl:when>
                        <xsl:otherwise>32</xsl:otherwise>
                    </xsl:choose>
                </xsl:variable>
                <!-- dive numbers of dive lists and judge evaluation count from 0 in the report -->
                <xsl:variable name="text">
                    <xsl:choose>
                        <xsl:when test="self::pos and (ancestor::divelist and (parent::dive or parent::sdive)
                            or ancestor::judgeeval and preceding-sibling::pos)"><xsl:value-of select=". + 1"/></xsl:when>
                        <xsl:otherwise><xsl:value-of select="."/></xsl:otherwise>
                    </xsl:choose>
                </xsl:variable>
                <!-- a row wider than the page goes on in the next line -->
                <s:if test="greater(cur-x(), {555 - $width})">
                    <s:move relative="true" y="12.6"/>
                    <s:if test="greater(cur-y(), 790)">
                        <s:end-page/>
                        <s:move y="50"/>
                        <s:font family="Helvetica" size="9"/>
                    </s:if>
                    <s:move x="64"/>
                </s:if>
                <s:text text="{$text}"/>
                <xsl:choose>
                    <xsl:when test="not(contains($text, &quot;'&quot;))">
                        <s:move relative="true" x="max({$width}, sum(text-width('{$text}'), 8))"/>
                    </xsl:when>
                    <xsl:when test="not(contains($text, '&quot;'))">
                        <s:move relative="true" x='max({$width}, sum(text-width("{$text}"), 8))'/>
                    </xsl:when>
                    <xsl:otherwise>
                        <s:move relative="true" x="{$width}"/>
                    </xsl:otherwise>
                </xsl:choose>
            </xsl:if>
        </xsl:for-each>
    </xsl:template>

    <!-- medal table: the medal names over their columns (after the name and place) -->
    <xsl:template match="medals" mode="block">
        <xsl:call-template name="line"/>
        <s:move relative="true" x="204"/>
        <xsl:for-each select="header/gold-label | header/silver-label | header/bronze-label">
            <s:text text="{.}"/>
            <s:move relative="true" x="32"/>
        </xsl:for-each>
        <xsl:apply-templates select="team" mode="row"/>
    </xsl:template>

    <!-- participants grouped by team (or country): each team's participants under its name -->
    <xsl:template match="ptcpnlist[team]" mode="block">
        <xsl:for-each select="team">
            <xsl:call-template name="line">
                <xsl:with-param name="weight" select="'bold'"/>
                <xsl:with-param name="space" select="4"/>
                <xsl:with-param name="text" select="."/>
            </xsl:call-template>
            <xsl:apply-templates select="../ptcpn[team = current()][not(*/*)]" mode="row"/>
            <xsl:apply-templates select="../ptcpn[team = current()][*/*]" mode="block"/>
        </xsl:for-each>
        <xsl:apply-templates select="ptcpn[not(team)][not(*/*)]" mode="row"/>
        <xsl:apply-templates select="ptcpn[not(team)][*/*]" mode="block"/>
    </xsl:template>

    <!-- next line at the left margin, on a new page when the page is full; then the text, if any -->
    <xsl:template name="line">
        <xsl:param name="size" select="9"/>
        <xsl:param name="weight" select="'normal'"/>
        <xsl:param name="space" select="0"/>
        <xsl:param name="text"/>
        <s:move relative="true" y="{$space + $size * 1.4}"/>
        <s:if test="greater(cur-y(), 790)">
            <s:end-page/>
            <s:move y="50"/>
        </s:if>
        <s:move x="40"/>
        <s:font family="Helvetica" size="{$size}" weight="{$weight}"/>
        <xsl:if test="string($text)">
            <s:text text="{$text}"/>
        </xsl:if>
    </xsl:template>

</xsl:stylesheet>
