<?xml version="1.0"?>
<!-- xml2nl: timewise MusicXML to the Notelist records that NightXML.nl2xml reads.
     Compiled at build time by XSLTC into the translet class xml2nl. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="text"/>

	<xsl:variable name="nl" select="'&#10;'"/>
	<xsl:key name="staves" match="attributes/staves" use="../../@id"/>
	<xsl:key name="divisions" match="attributes/divisions" use="../../@id"/>

	<xsl:template match="/score-timewise">
		<xsl:text>%%Notelist-V2 file='</xsl:text>
		<xsl:value-of select="(work/work-title | movement-title)[1]"/>
		<xsl:text>' partstaves=</xsl:text>
		<xsl:for-each select="part-list/score-part">
			<xsl:if test="position() > 1">
				<xsl:text> </xsl:text>
			</xsl:if>
			<xsl:value-of select="sum(key('staves', @id)[1]) + not(key('staves', @id))"/>
		</xsl:for-each>
		<xsl:value-of select="concat(' startmeas=', measure[1]/@number, $nl)"/>
		<xsl:apply-templates select="measure"/>
	</xsl:template>

	<!-- One measure, part by part in part-list order, then its barline. -->
	<xsl:template match="measure">
		<xsl:variable name="measure" select="."/>
		<xsl:variable name="m" select="count(preceding-sibling::measure)"/>
		<xsl:variable name="start">
			<xsl:call-template name="elapsed">
				<xsl:with-param name="divisions" select="key('divisions', ../measure[1]/part[1]/@id)[count(ancestor::measure/preceding-sibling::measure) &lt; $m]"/>
				<xsl:with-param name="m" select="$m"/>
			</xsl:call-template>
		</xsl:variable>
		<xsl:for-each select="/score-timewise/part-list/score-part">
			<xsl:variable name="id" select="@id"/>
			<xsl:variable name="s0">
				<xsl:call-template name="first-staff">
					<xsl:with-param name="parts" select="preceding-sibling::score-part"/>
				</xsl:call-template>
			</xsl:variable>
			<xsl:apply-templates select="$measure/part[@id = $id]/*" mode="part">
				<xsl:with-param name="start" select="$start"/>
				<xsl:with-param name="pn" select="position()"/>
				<xsl:with-param name="s0" select="$s0"/>
				<xsl:with-param name="ns" select="sum(key('staves', $id)[1]) + not(key('staves', $id))"/>
				<xsl:with-param name="d" select="key('divisions', $id)[count(ancestor::measure/preceding-sibling::measure) &lt;= $m][last()]"/>
			</xsl:apply-templates>
		</xsl:for-each>
		<xsl:variable name="first" select="part[1]"/>
		<xsl:variable name="d" select="key('divisions', $first/@id)[count(ancestor::measure/preceding-sibling::measure) &lt;= $m][last()]"/>
		<xsl:variable name="end" select="$start + round((sum($first/note[not(chord)]/duration) + sum($first/forward/duration) - sum($first/backup/duration)) * 480 div $d)"/>
		<xsl:variable name="bar" select="$first/barline[not(@location) or @location = 'right']"/>
		<xsl:variable name="type">
			<xsl:call-template name="index">
				<xsl:with-param name="list" select="'|regular/|light-light/|light-heavy/|heavy-heavy/|heavy-light/|light-heavy/backward|light-light/forward|'"/>
				<xsl:with-param name="item" select="concat($bar/bar-style, '/', $bar/repeat/@direction)"/>
				<xsl:with-param name="default">
					<xsl:call-template name="index">
						<xsl:with-param name="list" select="'|regular|light-light|light-heavy|heavy-heavy|heavy-light|'"/>
						<xsl:with-param name="item" select="$bar/bar-style"/>
						<xsl:with-param name="default" select="1"/>
					</xsl:call-template>
				</xsl:with-param>
			</xsl:call-template>
		</xsl:variable>
		<xsl:value-of select="concat('/ t=', $end, ' type=', $type, $nl)"/>
	</xsl:template>

	<!-- Where measure m starts: a measure starts where the one before it ended, and a measure's
	     length is where its first part leaves the time, counted with that part's divisions. This
	     sums the measures before m, one stretch of the same divisions at a time. -->
	<xsl:template name="elapsed">
		<xsl:param name="divisions"/>
		<xsl:param name="m"/>
		<xsl:choose>
			<xsl:when test="$divisions">
				<xsl:variable name="a" select="count($divisions[1]/ancestor::measure/preceding-sibling::measure)"/>
				<xsl:variable name="b" select="$m + (count($divisions[2]/ancestor::measure/preceding-sibling::measure) - $m) * boolean($divisions[2])"/>
				<xsl:variable name="parts" select="/score-timewise/measure[position() > $a and position() &lt;= $b]/part[1]"/>
				<xsl:variable name="rest">
					<xsl:call-template name="elapsed">
						<xsl:with-param name="divisions" select="$divisions[position() > 1]"/>
						<xsl:with-param name="m" select="$m"/>
					</xsl:call-template>
				</xsl:variable>
				<xsl:value-of select="$rest + round((sum($parts/note[not(chord)]/duration) + sum($parts/forward/duration) - sum($parts/backup/duration)) * 480 div $divisions[1])"/>
			</xsl:when>
			<xsl:otherwise>0</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- Notelist staff of a part's first staff: 1 plus the staves of the parts before it. -->
	<xsl:template name="first-staff">
		<xsl:param name="parts"/>
		<xsl:choose>
			<xsl:when test="$parts">
				<xsl:variable name="rest">
					<xsl:call-template name="first-staff">
						<xsl:with-param name="parts" select="$parts[position() > 1]"/>
					</xsl:call-template>
				</xsl:variable>
				<xsl:value-of select="$rest + sum(key('staves', $parts[1]/@id)[1]) + not(key('staves', $parts[1]/@id))"/>
			</xsl:when>
			<xsl:otherwise>1</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- Position from 1 of item in a list written "|a|b|c|", else the value of default. -->
	<xsl:template name="index">
		<xsl:param name="list"/>
		<xsl:param name="item"/>
		<xsl:param name="default" select="0"/>
		<xsl:variable name="before" select="substring-before($list, concat('|', $item, '|'))"/>
		<xsl:choose>
			<xsl:when test="contains($list, concat('|', $item, '|'))">
				<xsl:value-of select="string-length($before) - string-length(translate($before, '|', '')) + 1"/>
			</xsl:when>
			<xsl:otherwise>
				<xsl:value-of select="$default"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- Time of the context element from the start of the score, in 480ths of a quarter. A note
	     with chord has the time of the chord's first note. -->
	<xsl:template name="time">
		<xsl:param name="start"/>
		<xsl:param name="d"/>
		<xsl:variable name="pos" select="sum(preceding-sibling::note[not(chord)]/duration) + sum(preceding-sibling::forward/duration)
			- sum(preceding-sibling::backup/duration) - sum(self::note[chord]/preceding-sibling::note[not(chord)][1]/duration)"/>
		<xsl:value-of select="$start + round($pos * 480 div $d)"/>
	</xsl:template>

	<xsl:template match="*" mode="part"/>

	<xsl:template match="attributes" mode="part">
		<xsl:param name="start"/>
		<xsl:param name="pn"/>
		<xsl:param name="s0"/>
		<xsl:param name="ns"/>
		<xsl:param name="d"/>
		<xsl:for-each select="clef">
			<xsl:variable name="type">
				<xsl:call-template name="index">
					<xsl:with-param name="list" select="'|G2/1|G1/0|G2/0|C1/0|C2/0|C3/0|G2/-1|C4/0|C5/0|F4/0|F4/-1|'"/>
					<xsl:with-param name="item" select="concat(sign, line, '/', sum(clef-octave-change))"/>
					<xsl:with-param name="default" select="12 * (translate(sign, 'PERCUSION', 'percusion') = 'percussion')"/>
				</xsl:call-template>
			</xsl:variable>
			<xsl:if test="$type > 0">
				<xsl:value-of select="concat('C stf=', $s0 - 1 + sum(@number) + not(@number), ' type=', $type, $nl)"/>
			</xsl:if>
		</xsl:for-each>
		<xsl:variable name="fifths" select="key[1]/fifths"/>
		<xsl:variable name="time" select="time[1]"/>
		<xsl:for-each select="(/descendant::*)[position() &lt;= $ns]">
			<xsl:if test="$fifths">
				<xsl:value-of select="concat('K stf=', $s0 + position() - 1, ' KS=', translate($fifths, '-', ''), ' ', substring('#b', 1 + ($fifths &lt; 0), 1), $nl)"/>
			</xsl:if>
			<xsl:if test="$time/beats">
				<xsl:value-of select="concat('T stf=', $s0 + position() - 1, ' num=', $time/beats, ' denom=', $time/beat-type, $nl)"/>
			</xsl:if>
		</xsl:for-each>
		<xsl:for-each select="measure-style/multiple-rest">
			<xsl:text>R t=</xsl:text>
			<xsl:call-template name="time">
				<xsl:with-param name="start" select="$start"/>
				<xsl:with-param name="d" select="$d"/>
			</xsl:call-template>
			<xsl:value-of select="concat(' v=1 npt=', $pn, ' stf=', $s0, ' dur=-', ., ' dots=0 ...... appear=1', $nl)"/>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="direction" mode="part">
		<xsl:param name="pn"/>
		<xsl:param name="s0"/>
		<xsl:variable name="stf" select="$s0 - 1 + sum(staff) + not(staff)"/>
		<xsl:choose>
			<xsl:when test="sound/@tempo">
				<xsl:variable name="q" select="string(sound/@tempo)"/>
				<xsl:variable name="words" select="string(direction-type/words)"/>
				<xsl:variable name="cut" select="string-length($words) - string-length($q)"/>
				<xsl:value-of select="concat('M stf=', $stf, &quot; '&quot;, substring($words, 1, $cut + string-length($q) * (substring($words, $cut + 1) != $q)), &quot;' q=&quot;, $q, $nl)"/>
			</xsl:when>
			<xsl:otherwise>
				<xsl:for-each select="direction-type/*">
					<xsl:variable name="type">
						<xsl:call-template name="index">
							<xsl:with-param name="list" select="'|pppp|ppp|pp|p|mp|mf|f|ff|fff|ffff|piu piano|meno piano|meno forte|piu forte|sf|fz|sfz|rf|rfz|fp|sfp|diminuendo|crescendo|'"/>
							<xsl:with-param name="item" select="concat(name(self::dynamics/*[not(self::other-dynamics)]), self::dynamics/other-dynamics/ancestor::direction/direction-type/words, self::wedge/@type)"/>
						</xsl:call-template>
					</xsl:variable>
					<xsl:if test="$type > 0">
						<xsl:value-of select="concat('D stf=', $stf, ' dType=', $type, $nl)"/>
					</xsl:if>
					<xsl:if test="self::words and not(../../direction-type/dynamics/other-dynamics)">
						<xsl:value-of select="concat('A v=1 npt=', $pn, ' stf=', $stf, &quot; T '&quot;, ., &quot;'&quot;, $nl)"/>
					</xsl:if>
				</xsl:for-each>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<xsl:template match="note" mode="part">
		<xsl:param name="start"/>
		<xsl:param name="pn"/>
		<xsl:param name="s0"/>
		<xsl:param name="d"/>
		<xsl:variable name="fields" select="concat(' v=', sum(voice) + not(voice), ' npt=', $pn, ' stf=', $s0 - 1 + sum(staff) + not(staff))"/>
		<xsl:variable name="t">
			<xsl:call-template name="time">
				<xsl:with-param name="start" select="$start"/>
				<xsl:with-param name="d" select="$d"/>
			</xsl:call-template>
		</xsl:variable>
		<xsl:variable name="dur">
			<xsl:call-template name="index">
				<xsl:with-param name="list" select="'|breve|whole|half|quarter|eighth|16th|32nd|64th|128th|'"/>
				<xsl:with-param name="item" select="type"/>
			</xsl:call-template>
		</xsl:variable>
		<xsl:for-each select="notations/tuplet[@type = 'start'][1]">
			<xsl:value-of select="concat('P', substring-before($fields, ' stf='), ' num=', ../../time-modification/actual-notes,
				' denom=', ../../time-modification/normal-notes, ' appear=', 100 * not(@show-number = 'none') + not(@bracket = 'no'), $nl)"/>
		</xsl:for-each>
		<xsl:if test="lyric">
			<xsl:value-of select="concat('A', $fields, &quot; L '&quot;, lyric[1]/text, &quot;'&quot;, $nl)"/>
		</xsl:if>
		<xsl:choose>
			<xsl:when test="rest">
				<xsl:value-of select="concat('R t=', $t, $fields, ' dur=')"/>
				<xsl:value-of select="$dur - ($dur + 1) * (rest/@measure = 'yes' or not(type))"/>
				<xsl:value-of select="concat(' dots=', count(dot), ' ...... appear=1', $nl)"/>
			</xsl:when>
			<xsl:otherwise>
				<xsl:variable name="alter" select="round(sum(pitch/alter))"/>
				<xsl:variable name="acc">
					<xsl:call-template name="index">
						<xsl:with-param name="list" select="'|flat-flat|flat|natural|sharp|double-sharp|'"/>
						<xsl:with-param name="item" select="accidental"/>
					</xsl:call-template>
				</xsl:variable>
				<xsl:variable name="mods">
					<xsl:for-each select="notations//*">
						<xsl:variable name="code">
							<xsl:call-template name="index">
								<xsl:with-param name="list" select="'|fermata|trill-mark|accent|strong-accent|staccato|tenuto|-|mordent|inverted-mordent|turn|-|harmonic|up-bow|down-bow|'"/>
								<xsl:with-param name="item" select="name()"/>
							</xsl:call-template>
						</xsl:variable>
						<xsl:if test="$code > 0">
							<xsl:value-of select="concat(':', $code + 9)"/>
						</xsl:if>
						<xsl:if test="self::fingering and . >= 1 and . &lt;= 5">
							<xsl:value-of select="concat(':', number(.))"/>
						</xsl:if>
					</xsl:for-each>
				</xsl:variable>
				<xsl:value-of select="concat(substring('NG', 1 + boolean(grace), 1), ' t=', $t, $fields, ' dur=', $dur, ' dots=', count(dot),
					' nn=', 12 * ((pitch/octave | unpitched/display-octave) + 1) + string-length(substring-before('C D EF G A B', pitch/step | unpitched/display-step)) + $alter,
					' acc=', $acc, ' eAcc=', 3 + $alter, ' pDur=', round(sum(duration) * 480 div $d) * not(grace), ' vel=')"/>
				<xsl:choose>
					<xsl:when test="@dynamics">
						<xsl:value-of select="round(@dynamics * 90 div 100)"/>
					</xsl:when>
					<xsl:otherwise>75</xsl:otherwise>
				</xsl:choose>
				<xsl:value-of select="concat(' ', substring('.+-', 1 + boolean(following-sibling::note[1]/chord) * not(chord) + 2 * boolean(chord), 1),
					substring('.)', 1 + boolean(tie[@type = 'stop'] or notations/tied[@type = 'stop']), 1),
					substring('.(', 1 + boolean(tie[@type = 'start'] or notations/tied[@type = 'start']), 1),
					substring('.>', 1 + boolean(notations/slur[@type = 'stop']), 1),
					substring('.&lt;', 1 + boolean(notations/slur[@type = 'start']), 1),
					substring('.T', 1 + boolean(time-modification), 1), ' appear=')"/>
				<xsl:choose>
					<xsl:when test="notehead = 'none'">0</xsl:when>
					<xsl:when test="notehead = 'x'">2</xsl:when>
					<xsl:when test="notehead = 'diamond' and notehead/@filled = 'no'">3</xsl:when>
					<xsl:when test="notehead = 'square' and notehead/@filled = 'yes'">4</xsl:when>
					<xsl:when test="notehead = 'square'">5</xsl:when>
					<xsl:when test="notehead = 'diamond' and notehead/@filled = 'yes'">6</xsl:when>
					<xsl:when test="notehead = 'diamond'">7</xsl:when>
					<xsl:when test="notehead = 'slash'">9</xsl:when>
					<xsl:otherwise>1</xsl:otherwise>
				</xsl:choose>
				<xsl:if test="string($mods)">
					<xsl:value-of select="concat(' mods=', substring($mods, 2))"/>
				</xsl:if>
				<xsl:value-of select="$nl"/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>
</xsl:stylesheet>
