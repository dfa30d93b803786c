<?xml version="1.0" encoding="UTF-8"?>
<!--
  Turns an export's <dtm> document into XSL-FO, which Splitter.turnXSLtoPDF hands to FOP.
  The document holds the settings (papersize, twocol, skipDatetimeRepeat, pagenums, msgfontsize,
  pagestart (the first page's number), prog, colorsave, daterange, isTrial), the participants, then the messages in monthsplit
  sections, the calls in dmecalls or the count report in totalsreport, and totalmsg/totalimg.
-->
<xsl:stylesheet version="1.0"
		xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:fo="http://www.w3.org/1999/XSL/Format">

	<xsl:variable name="pageWidth">
		<xsl:choose>
			<xsl:when test="/dtm/papersize/@width"><xsl:value-of select="/dtm/papersize/@width"/></xsl:when>
			<xsl:otherwise>8.5in</xsl:otherwise>
		</xsl:choose>
	</xsl:variable>
	<xsl:variable name="pageHeight">
		<xsl:choose>
			<xsl:when test="/dtm/papersize/@height"><xsl:value-of select="/dtm/papersize/@height"/></xsl:when>
			<xsl:otherwise>11in</xsl:otherwise>
		</xsl:choose>
	</xsl:variable>
	<xsl:variable name="fontSize">
		<xsl:choose>
			<xsl:when test="normalize-space(/dtm/msgfontsize)"><xsl:value-of select="normalize-space(/dtm/msgfontsize)"/></xsl:when>
			<xsl:otherwise>8pt</xsl:otherwise>
		</xsl:choose>
	</xsl:variable>
	<xsl:variable name="colorSave" select="boolean(/dtm/colorsave)"/>

	<xsl:template match="/dtm">
		<fo:root font-family="Helvetica, DejaVu Sans" font-size="{$fontSize}">
			<fo:layout-master-set>
				<fo:simple-page-master master-name="page" page-width="{$pageWidth}" page-height="{$pageHeight}" margin="0.5in">
					<fo:region-body margin-top="0.4in" margin-bottom="0.4in">
						<xsl:if test="twocol">
							<xsl:attribute name="column-count">2</xsl:attribute>
							<xsl:attribute name="column-gap">0.25in</xsl:attribute>
						</xsl:if>
					</fo:region-body>
					<fo:region-before extent="0.3in"/>
					<fo:region-after extent="0.3in"/>
				</fo:simple-page-master>
			</fo:layout-master-set>
			<fo:page-sequence master-reference="page">
				<xsl:if test="pagestart"><xsl:attribute name="initial-page-number"><xsl:value-of select="pagestart"/></xsl:attribute></xsl:if>
				<fo:static-content flow-name="xsl-region-before">
					<fo:block font-size="8pt" color="#666666" text-align-last="justify">
						<xsl:value-of select="prog"/>
						<fo:leader leader-pattern="space"/>
						<xsl:if test="isTrial">
							<fo:inline color="#CC0000" font-weight="bold">TRIAL VERSION</fo:inline>
						</xsl:if>
					</fo:block>
				</fo:static-content>
				<fo:static-content flow-name="xsl-region-after">
					<fo:block font-size="8pt" color="#666666" text-align="center">
						<xsl:if test="pagenums">Page <fo:page-number/></xsl:if>
					</fo:block>
				</fo:static-content>
				<fo:flow flow-name="xsl-region-body">
					<fo:block span="all" space-after="8pt" border-bottom="0.5pt solid #999999" padding-bottom="4pt">
						<xsl:for-each select="(//participants)[1]">
							<fo:block font-size="11pt" font-weight="bold">From: <xsl:value-of select="from"/></fo:block>
							<fo:block font-size="11pt" font-weight="bold">To: <xsl:value-of select="to"/></fo:block>
						</xsl:for-each>
						<xsl:if test="daterange">
							<fo:block>Date range: <xsl:value-of select="daterange/start"/> - <xsl:value-of select="daterange/end"/></fo:block>
						</xsl:if>
						<fo:block><xsl:value-of select="totalmsg"/> messages, <xsl:value-of select="totalimg"/> attachments</fo:block>
						<xsl:if test="isTrial">
							<fo:block color="#CC0000" font-weight="bold">Trial version: only some of the messages are exported.</fo:block>
						</xsl:if>
					</fo:block>
					<xsl:apply-templates select="monthsplit | dmecalls | totalsreport"/>
				</fo:flow>
			</fo:page-sequence>
		</fo:root>
	</xsl:template>

	<xsl:template match="monthsplit">
		<xsl:apply-templates select="message"/>
	</xsl:template>

	<xsl:template match="message[dcevent]">
		<fo:block space-before="4pt" text-align="center" font-style="italic" color="#555555">
			<xsl:if test="normalize-space(datetime)"><xsl:value-of select="datetime"/>: </xsl:if>
			<xsl:value-of select="dcevent"/>
		</fo:block>
	</xsl:template>

	<xsl:template match="message">
		<fo:block space-before="4pt" padding="3pt" keep-together.within-column="always">
			<xsl:choose>
				<xsl:when test="outgoing">
					<xsl:attribute name="margin-left">0.75in</xsl:attribute>
					<xsl:if test="not($colorSave)"><xsl:attribute name="background-color">#DCEBFF</xsl:attribute></xsl:if>
				</xsl:when>
				<xsl:otherwise>
					<xsl:attribute name="margin-right">0.75in</xsl:attribute>
					<xsl:if test="not($colorSave)"><xsl:attribute name="background-color">#EEEEEE</xsl:attribute></xsl:if>
				</xsl:otherwise>
			</xsl:choose>
			<xsl:if test="$colorSave"><xsl:attribute name="border">0.5pt solid #999999</xsl:attribute></xsl:if>
			<fo:block font-weight="bold">
				<xsl:value-of select="msglabel/senderlabel"/>
				<xsl:if test="not(/dtm/skipDatetimeRepeat and datetime = preceding-sibling::message[1]/datetime)">
					<fo:inline font-weight="normal" color="#555555"><xsl:text>  </xsl:text><xsl:value-of select="datetime"/></fo:inline>
				</xsl:if>
				<xsl:if test="msglabel/dcdeliverystatus">
					<fo:inline font-weight="normal" font-style="italic"><xsl:text>  </xsl:text><xsl:value-of select="msglabel/dcdeliverystatus"/></fo:inline>
				</xsl:if>
				<xsl:if test="error">
					<fo:inline font-weight="normal" color="#CC0000">  (unsent)</fo:inline>
				</xsl:if>
			</fo:block>
			<xsl:apply-templates select="contents/*"/>
			<xsl:apply-templates select="reactions"/>
		</fo:block>
	</xsl:template>

	<!-- the reactions box is 28 points wide plus one per reaction -->
	<xsl:template match="reactions">
		<fo:block-container width="{reactionCount + 28}pt" border="0.5pt solid #999999" padding="1pt">
			<fo:block><xsl:value-of select="icons"/></fo:block>
		</fo:block-container>
	</xsl:template>

	<xsl:template match="msgtxt">
		<fo:block linefeed-treatment="preserve" white-space-collapse="false"><xsl:value-of select="."/></fo:block>
	</xsl:template>

	<xsl:template name="thumbnail">
		<xsl:param name="size"/>
		<fo:block>
			<fo:external-graphic src="url('{thumbpath}')" content-width="scale-down-to-fit" content-height="scale-down-to-fit"
					inline-progression-dimension.maximum="{$size}" block-progression-dimension.maximum="{$size}"/>
		</fo:block>
	</xsl:template>

	<!-- highres thumbnails are shown larger -->
	<xsl:template match="atchpreview">
		<xsl:if test="normalize-space(thumbpath)">
			<xsl:call-template name="thumbnail">
				<xsl:with-param name="size"><xsl:choose><xsl:when test="highres">2.5in</xsl:when><xsl:otherwise>1.25in</xsl:otherwise></xsl:choose></xsl:with-param>
			</xsl:call-template>
		</xsl:if>
		<xsl:if test="normalize-space(atchtitle)">
			<fo:block linefeed-treatment="preserve" font-style="italic"><xsl:value-of select="atchtitle"/></fo:block>
		</xsl:if>
	</xsl:template>

	<xsl:template match="atchlink">
		<xsl:if test="normalize-space(thumbpath)">
			<xsl:call-template name="thumbnail">
				<xsl:with-param name="size">1.25in</xsl:with-param>
			</xsl:call-template>
		</xsl:if>
		<fo:block linefeed-treatment="preserve">
			<fo:basic-link external-destination="url('{desturl}')" color="#0000CC" text-decoration="underline">
				<xsl:choose>
					<xsl:when test="normalize-space(atchtitle)"><xsl:value-of select="atchtitle"/></xsl:when>
					<xsl:otherwise><xsl:value-of select="desturl"/></xsl:otherwise>
				</xsl:choose>
			</fo:basic-link>
		</fo:block>
	</xsl:template>

	<xsl:template match="atchexternal">
		<fo:block>
			<xsl:value-of select="kind"/>
			<xsl:text> attachment: </xsl:text>
			<fo:basic-link external-destination="url('{uri}')" color="#0000CC" text-decoration="underline"><xsl:value-of select="name"/></fo:basic-link>
		</fo:block>
	</xsl:template>

	<xsl:template match="atchfile">
		<fo:block>
			<xsl:text>Attachment not in the backup: </xsl:text>
			<xsl:value-of select="text()"/>
			<xsl:if test="normalize-space(atchtitle)"> (<xsl:value-of select="atchtitle"/>)</xsl:if>
		</fo:block>
	</xsl:template>

	<xsl:template match="dmecalls">
		<fo:block font-size="11pt" font-weight="bold" space-after="4pt">Call history</fo:block>
		<xsl:for-each select="dmecall">
			<fo:block space-before="2pt">
				<xsl:if test="normalize-space(datetime)"><xsl:value-of select="datetime"/><xsl:text>  </xsl:text></xsl:if>
				<xsl:value-of select="log"/>
				<xsl:if test="duration"><xsl:text>  Duration: </xsl:text><xsl:value-of select="duration"/></xsl:if>
			</fo:block>
		</xsl:for-each>
	</xsl:template>

	<xsl:template match="totalsreport">
		<xsl:for-each select="total_month">
			<fo:block font-weight="bold" space-before="6pt">
				<xsl:value-of select="month"/>: <xsl:value-of select="month_count"/> messages, <xsl:value-of select="month_atch_count"/> attachments
			</fo:block>
			<xsl:for-each select="month_by_contact">
				<fo:block margin-left="12pt"><xsl:value-of select="sender"/>: <xsl:value-of select="count"/> messages, <xsl:value-of select="atch_count"/> attachments</fo:block>
			</xsl:for-each>
			<xsl:for-each select="total_day">
				<fo:block margin-left="12pt"><xsl:value-of select="day"/>: <xsl:value-of select="day_count"/> messages, <xsl:value-of select="day_atch_count"/> attachments</fo:block>
				<xsl:for-each select="day_by_contact">
					<fo:block margin-left="24pt"><xsl:value-of select="sender"/>: <xsl:value-of select="count"/> messages, <xsl:value-of select="atch_count"/> attachments</fo:block>
				</xsl:for-each>
			</xsl:for-each>
		</xsl:for-each>
	</xsl:template>
</xsl:stylesheet>
