package de.eltarix.GNSSCommander.Cfg;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import de.eltarix.GNSSCommander.Main.MainLogger;
import de.eltarix.GNSSCommander.Main.NmeaServiceConnector;
import de.eltarix.app.activity.BaseActivity;
import de.eltarix.app.activity.ServiceActivity;
import de.eltarix.service.BaseService;
import de.eltarix.service.BaseServiceConnection;
import de.eltarix.coreapk.BoardsConfig;
import de.eltarix.coreapk.NMEABoundService;
import de.eltarix.coreapk.NMEADataServer;
import de.eltarix.gnsscommander.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Board configuration: choose a board of boards.xml and one of its configurations, and send the
 * configuration's commands to the connected device.
 */
public class ActivityBoardCfg extends ServiceActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    /**
     * Null until onCreate; onDestroy checks for that before freeing the native side.
     */
    private BoardsConfig boardsConfig = null;
    private Spinner boardView;
    private Spinner configView;
    private ArrayAdapter<String> boardAdapter;
    private ArrayAdapter<String> configAdapter;
    private TextView commandsView;
    private TextView answersView;
    private List<String> commands = new ArrayList<>();

    public ActivityBoardCfg() {
        super(BaseActivity.BackAction.CloseActivity);
    }

    /**
     * Gets the bound NMEA service
     *
     * @return NMEABoundService instance, null if not bound
     */
    private NMEABoundService getNmeaService() {
        // Cast holds because getConnection always returns an NmeaServiceConnector.
        NmeaServiceConnector serviceConnection = (NmeaServiceConnector) getServiceRef();
        return serviceConnection.getBoundService();
    }

    @Override
    protected int getDefaultTitle() {
        return R.string.activity_title_board_cfg;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_board_cfg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boardView = (Spinner) findViewById(R.id.spnBoardType);
        configView = (Spinner) findViewById(R.id.spnBoardConfig);
        commandsView = (TextView) findViewById(R.id.txvBoardCommands);
        answersView = (TextView) findViewById(R.id.txvBoardAnswers);
        findViewById(R.id.btnBoardSend).setOnClickListener(this);

        // boards.xml is copied from the assets into the files directory by the main screen.
        boardsConfig = new BoardsConfig();
        File boardsFile = new File(getFilesDir(), "boards.xml");
        // A failed load is only logged; the screen still opens with whatever lists the config then
        // gives.
        if (!boardsConfig.load(boardsFile.getAbsolutePath()))
            MainLogger.logError("can't load " + boardsFile.getAbsolutePath());
        setSubtitleText(boardsConfig.getConfigVersion());

        // The adapter gets its own List copy rather than sharing the collection of the config.
        boardAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<>(boardsConfig.get10xxBoardTypes()));
        boardAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // A mutable ArrayList is required: showConfigurations clears and refills this adapter, and
        // ArrayAdapter.clear fails on a fixed-size list.
        configAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new ArrayList<String>());
        configAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        boardView.setAdapter(boardAdapter);
        configView.setAdapter(configAdapter);
        // Listeners are set after the adapters. A spinner also reports its first selection after
        // layout, so the lists may be rebuilt once more; both handlers only redraw from the
        // current selection, so a repeat gives the same result.
        boardView.setOnItemSelectedListener(this);
        configView.setOnItemSelectedListener(this);

        // Fills the lists at once instead of waiting for the first selection callback.
        showConfigurations();
    }

    @Override
    protected void onDestroy() {
        // Frees the native side of the config before the activity goes away.
        if (boardsConfig != null)
            boardsConfig.destroyJNI();
        super.onDestroy();
    }

    /**
     * Lists the configurations of the chosen board
     */
    private void showConfigurations() {
        Object board = boardView.getSelectedItem();
        configAdapter.clear();
        if (board != null)
            configAdapter.addAll(boardsConfig.getBoardConfigurations(board.toString()));
        // Spinner fires no onItemSelected when the position is already 0, so showCommands is
        // called directly.
        configView.setSelection(0);
        showCommands();
    }

    /**
     * Shows the command list of the chosen configuration
     */
    private void showCommands() {
        Object board = boardView.getSelectedItem();
        Object config = configView.getSelectedItem();
        // An empty board or configuration list leaves a selection null; then no commands are shown
        // or sent.
        if (board != null && config != null)
            commands = boardsConfig.getBoardCommandList(board.toString(), config.toString());
        else
            commands = new ArrayList<>();
        commandsView.setText(TextUtils.join("\n", commands));
        // Old answers are cleared so they never stand beside the commands of another
        // configuration.
        answersView.setText("");
    }

    /**
     * Sends the commands of the chosen configuration to the device, one by one, and shows the
     * answer to each.
     */
    private void sendCommands() {
        NMEABoundService gnssService = getNmeaService();
        if (gnssService == null) {
            MainLogger.logError("NMEA service is not bound");
            answersView.setText(R.string.board_cfg_no_service);
            return;
        }
        StringBuilder answers = new StringBuilder();
        // With no commands nothing is sent and the answers view is set to an empty text.
        for (String command : commands) {
            // Each command is sent trimmed, ending with exactly one CR LF.
            NMEADataServer.SEND_CFG_RESPONSE response = gnssService.sendCommand(command.trim() + "\r\n", null, 10);
            MainLogger.logInfo("%s: %s", command, response.toString());
            if (answers.length() > 0)
                answers.append('\n');
            answers.append(command).append(" \u2192 ").append(response.toString());
        }
        answersView.setText(answers.toString());
    }

    @Override
    public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
        if (av == boardView)
            showConfigurations();
        else
            showCommands();
    }

    @Override
    public void onNothingSelected(AdapterView<?> av) {
    }

    @Override
    public void onClick(View view) {
        sendCommands();
    }

    @Override
    public void dispatchMessage(Message msg, BaseService fromService) {
    }

    @Override
    public void attachService(BaseService serviceRef) {
        MainLogger.logFuncEntry();
    }

    @Override
    public void detachService(BaseService serviceRef) {
        MainLogger.logFuncEntry();
    }

    @Override
    public BaseServiceConnection getConnection() {
        return new NmeaServiceConnector();
    }
}
