<?xml version="1.0"?>
<!-- Stand-in for MusicXML's published partwise-to-timewise stylesheet, which no package registry
     serves. It does what xml2nl needs: it copies the score header (all before the first part) and
     regroups the partwise measures by position into measure elements, each with one part element
     a part. Compiled at build time by XSLTC into the translet class parttime. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml"/>

	<xsl:template match="/score-partwise">
		<score-timewise>
			<xsl:copy-of select="@*"/>
			<xsl:copy-of select="part[1]/preceding-sibling::node()"/>
			<xsl:for-each select="part[1]/measure">
				<xsl:variable name="i" select="position()"/>
				<measure>
					<xsl:copy-of select="@*"/>
					<xsl:for-each select="/score-partwise/part">
						<part id="{@id}">
							<xsl:copy-of select="measure[$i]/node()"/>
						</part>
					</xsl:for-each>
				</measure>
			</xsl:for-each>
		</score-timewise>
	</xsl:template>
</xsl:stylesheet>
