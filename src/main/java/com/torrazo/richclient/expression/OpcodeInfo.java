package com.torrazo.richclient.expression;

/**
 * What the evaluator knows of an opcode of a compiled expression: how many argument nodes follow it
 * (-1: a count byte and that many nodes) and the type codes the fixed arguments are evaluated to.
 */
public class OpcodeInfo {
	public final int argCount;
	public final String argTypes;

	private OpcodeInfo(String argTypes) {
		this.argCount = argTypes.equals("*") ? -1 : argTypes.length();
		this.argTypes = argTypes.equals("*") ? "" : argTypes;
	}

	// opcode:argument types; '*' for a counted list of arguments
	private static final String TABLE =
			"9:;10:;11:;12:;15: N;16: N;17: N;18: N;19: N;20:N;21:NNN;22:NNN;23:  ;24:  ;25:  ;26:  ;27:  ;28:  ;" +
			"29:B;30:B;31:B;32:B;33:U;34:UU;35:UNN;36:UN;37:UN;38:UN;39:UU;40:U;41:U;42:U;43:NU;44:UU;45:NU;46:N;" +
			"47:N;48:N;49:N;50:N;51:N;52:N;53:N;55:N;56:UU;57:N;59:;61:;62:;63:;65:;66:;68:NN;69: ;70: N;71: N;" +
			"72: N;73: N;74: N;75: N;76: N;77: ;78: ;79:*;80:*;81:   ;82:UUNN;83:UUNN;84:UNN;85:U;86:U;87:U;" +
			"88:UN;89:UN;90:U;91:N;92:U;93:N;94:U;103:NN;104:U;105:NU;106:NU;107:UU;108:UU;109:N;110:N;111:N;" +
			"112:N;113: ;114: ;115:N;116:N;117:N;118:N;119:N;120:N;121:;137:U;138:U ;139:U ;156:NNNN;157:NNNN;" +
			"158:;159:N;160:N;161:N;162:N;163:N;166:N;167:  ;168:NN;173:;174:;175:;176:;177:;178:;179: ;180:;" +
			"189:;190:;191:;192:;193:;194:;195:;199:N;200:;201:UB;202:U;207:N ;208:  ;209:U ;210:;212:N;213:U ;" +
			"219:UN;235:N;237:UUU;241:U ;242:N;244:  ;245:  ;248:  ;249:  ;261:N;263:N;264:N;267:U;272:U;273:*;" +
			"275:UB;290:;303:UUU;304:;305:U;306:UU;307:UU;309:UB;310:U;311:U;312:;338:*;339:;340:;343:N;344: ;" +
			"345: ;346: ;347:NN;350:U;351:U;352:UN;353:N;354:UN;363:UN;368:UUU;373:U;374:NU;378:;379:U;380:*;" +
			"381:B ;382:*;383:*;401:;413:;414:;417: B;418: UN;419: ;420:N;442: ;448: N ;449:;450:UU;451:NU;457: ;" +
			"462:*;465:;472:UU;473: ;474:;475:;491:;492:U ;495:;496:*;497:N;506:U;509:NN      ;510:NNNNNN;511:U;" +
			"512:U;515:U;519:UB;539:N;540:N;541:;542:U;543:N;544:N;549:*;551:N;552:N ;553:U ;554:U;555:U;556:NN ;" +
			"557:UU;558:U;559: ;561:N;562:U ;563:N;564:*;565:;566:  ;567:  ;568:B;571:NN;572: U   ;573: U   ;" +
			"574:  N;577:UUUB;593:;594:;595:UU ;596:UUN;597:*;598:*;599:*;600:*;601:*;602:*;603:UU ;604:UU ;" +
			"605:  ;606:  ;607: ;608: N;609:UN;610:;611:;612:U;614:U;615: B;616:*;617: ;618:*;619: ;620:OU;621:U;" +
			"622: ;630:;632:UU;633:;634:;635:;636:N;637:     ;638: N;645:*;647: ;650:U;651: ;652:U;653:*;659:UUU;" +
			"660:NUNNNBBBB;665:NNNNB;666:UU;";

	static OpcodeInfo[] table() {
		OpcodeInfo[] infos = new OpcodeInfo[1000];
		OpcodeInfo none = new OpcodeInfo("");
		java.util.Arrays.fill(infos, none);
		for (String entry : TABLE.split(";")) {
			int colon = entry.indexOf(':');
			infos[Integer.parseInt(entry.substring(0, colon))] = new OpcodeInfo(entry.substring(colon + 1));
		}
		return infos;
	}
}
